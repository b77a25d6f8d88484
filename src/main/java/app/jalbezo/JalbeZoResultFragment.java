/*
 * Shows the final summary of a booked JalbeZo parcel. onCreateView inflates the result layout,
 * hides the host activity's back button and fills every text view from keys in
 * SessionStore.sessionData that the earlier booking screens wrote. The courier_type value decides
 * whether the pick-up or the drop-off labels and address are shown. One click listener serves both
 * buttons: one writes "from" into the session map and restarts the task at HomeActivity, and the
 * other opens the stored e-consignment address through an ACTION_VIEW intent.
 */
package app.jalbezo;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import app.accountselection.AppFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

/**
 * Read-only summary of a booked parcel. Every field is read from SessionStore.sessionData, which
 * the earlier JalbeZo screens fill in.
 */
public class JalbeZoResultFragment extends AppFragment {

	public TextView referenceIDTxtView, senderNameTxtView, senderMobileNoTxtView,
			senderAddressTxtView, receiverNameTxtView, receiverMobileNoTxtView,
			receiverAddressTxtView, dimensionTxtView, weightTxtView, chargesTxtView,
			statusTxtView, pickUpNameTxtView, pickUpMobileNoTxtView,
			pickUpAddressTxtView, parcelDetailsTxtView, courierTxtView;
	public String parcelDimensions;
	public Button backToHomeBtn,consignmentButton;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false, so the fragment manager attaches it.
		// getActivity is cast to BaseActivity here and in the click handler, so the host must be a
		// BaseActivity subclass or the cast throws ClassCastException.
		View root = inflater.inflate(R.layout.fragment_parcel_pay_result, container, false);
		((BaseActivity)getActivity()).hideBackButton();
		((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.txt_jalbezo_express));

		referenceIDTxtView = root.findViewById(R.id.reference_id);
		statusTxtView = root.findViewById(R.id.status);
		senderNameTxtView = root.findViewById(R.id.sender_name);
		senderMobileNoTxtView = root.findViewById(R.id.sender_contact);
		senderAddressTxtView = root.findViewById(R.id.sender_address);
		receiverNameTxtView = root.findViewById(R.id.receiver_name);
		receiverMobileNoTxtView = root.findViewById(R.id.receiver_contact);
		receiverAddressTxtView = root.findViewById(R.id.receiver_address);
		pickUpNameTxtView = root.findViewById(R.id.pickup_name);
		pickUpMobileNoTxtView = root.findViewById(R.id.pickup_contact);
		pickUpAddressTxtView = root.findViewById(R.id.pickup_address);
		parcelDetailsTxtView = root.findViewById(R.id.tv_details);
		dimensionTxtView = root.findViewById(R.id.size);
		weightTxtView = root.findViewById(R.id.weight);
		courierTxtView = root.findViewById(R.id.result_courier);
		chargesTxtView = root.findViewById(R.id.charges);
		backToHomeBtn = root.findViewById(R.id.button_backto_home);
		consignmentButton = root.findViewById(R.id.consignment_button);

		// Concatenation builds width, length and height in that order. For example, width 10,
		// length 20 and height 5 give "10cm X 20cm X 5cm". A missing key shows up as the text
		// null, because Java string concatenation turns null into "null".
		parcelDimensions = SessionStore.sessionData.get("parcel_width")+"cm X "+
				SessionStore.sessionData.get("parcel_length")+"cm X "+SessionStore.sessionData.get("parcel_height")+"cm";
		dimensionTxtView.setText(parcelDimensions);
		referenceIDTxtView.setText(SessionStore.sessionData.get("referenceno"));
		statusTxtView.setText(SessionStore.sessionData.get("Message"));
		senderNameTxtView.setText(SessionStore.sessionData.get("seller_name"));
		senderMobileNoTxtView.setText(SessionStore.sessionData.get("seller_contact"));
		// courier_type is set by JalbeZoSelectionFragment: "0" means pick up and "1" means drop
		// off. The key must be present. Any other value leaves the service and details views as
		// the layout defines them.
		if (SessionStore.sessionData.get("courier_type").equalsIgnoreCase("0")) {
			// The sender address view is reused here as a label naming the chosen service, not as
			// an address.
			senderAddressTxtView.setText("Pick Up Service");
			parcelDetailsTxtView.setText("Pick Up Details");
			pickUpAddressTxtView.setText(SessionStore.sessionData.get("parcelpayaddress_pickupinfo"));
		} else if (SessionStore.sessionData.get("courier_type").equalsIgnoreCase("1")) {
			senderAddressTxtView.setText("Drop Off Service");
			parcelDetailsTxtView.setText("Drop Off Details");
			pickUpAddressTxtView.setText(SessionStore.sessionData.get("parcelpayaddress_dropoffinfo"));
		}

		receiverNameTxtView.setText(SessionStore.sessionData.get("buyer_name"));
		receiverMobileNoTxtView.setText(SessionStore.sessionData.get("buyer_contact"));
		receiverAddressTxtView.setText(SessionStore.sessionData.get("parcelpayaddress_deliveryinfo"));
		// Pick-up name and contact reuse the seller values, which JalbeZoSenderDetailsFragment
		// copies from "name" and "mobile_no".
		pickUpNameTxtView.setText(SessionStore.sessionData.get("seller_name"));
		pickUpMobileNoTxtView.setText(SessionStore.sessionData.get("seller_contact"));
		dimensionTxtView.setText(parcelDimensions);
		weightTxtView.setText(SessionStore.sessionData.get("parcel_weight"));
		courierTxtView.setText(SessionStore.sessionData.get("courier"));
		chargesTxtView.setText(SessionStore.sessionData.get("parcel_charges"));

		backToHomeBtn.setOnClickListener(clickListener);
		consignmentButton.setOnClickListener(clickListener);

		return root;
	}

	/**
	 * Shared by both buttons; it dispatches on the clicked view's id, and any other id does
	 * nothing.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.button_backto_home:
					// "from" is written into the shared session map before
					// BaseActivity.startActivityClearTask replaces the task with HomeActivity.
					SessionStore.sessionData.put("from", "home");
					((BaseActivity)getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
					break;

				case R.id.consignment_button:
					openConsignment();
					break;
			}
		}
	};


	/**
	 * Reads "econsignment_url" from the session, makes sure it has a scheme and hands it to
	 * whatever app handles ACTION_VIEW for that URI.
	 */
	public final void openConsignment() {
		try {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

			builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
			builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			builder.setShowTitle(true);
			builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
			builder.build();
			String url = SessionStore.sessionData.get("econsignment_url");
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "http://" + url;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// intent, and that case is caught below.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

			// Inform the user when no app on the device can open the
			// link.
			// The link is assumed to use the http or https
			// protocol.
			Toast.makeText(
					getActivity(),
					"No application can handle this request."
							+ " Please install a web browser.", Toast.LENGTH_LONG)
					.show();
		}

	}
}
