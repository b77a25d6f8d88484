/*
 * Starts a JalbeZo booking by letting the user tap one of two cards. The shared listener writes
 * the choice into SessionStore.sessionData as courier_type ("0" for pick-up, "1" for drop-off). It
 * then replaces this fragment with JalbeZoAddFragment or DropOffFragment, and the replace is added
 * to the back stack.
 */
package app.jalbezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.accountselection.AppFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;

/**
 * First JalbeZo step: the user picks pick-up or drop-off, and the choice decides the next
 * screen.
 */
public class JalbeZoSelectionFragment extends AppFragment {

	public CardView dropOffCard,pickupCard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_parcel_pay_selection, container, false);
		initViews(root);

		return root;
	}


	public final void initViews(View root) {
		pickupCard= root.findViewById(R.id.parcel_pay_pickup);
		dropOffCard= root.findViewById(R.id.parcel_pay_dropoff);
		pickupCard.setOnClickListener(cardClickListener);
		dropOffCard.setOnClickListener(cardClickListener);

	}
	public View.OnClickListener cardClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.parcel_pay_pickup:
					// courier_type is stored before navigating because later JalbeZo screens call
					// equalsIgnoreCase on it and need it present.
					SessionStore.sessionData.put("courier_type","0");
					replaceFragment(new JalbeZoAddFragment(), true);
					break;
				case R.id.parcel_pay_dropoff:
					SessionStore.sessionData.put("courier_type","1");
					replaceFragment(new DropOffFragment(), true);
					break;

			}

		}
	};
}
