/*
 * Shows a redeemed voucher's serial number as an EAN-13 barcode with its text, on a window that
 * blocks capture and is raised to full brightness. onCreate sets the secure window flag.
 * onCreateView inflates the layout and calls setupViews, which raises brightness, binds the views,
 * wires the home button and then calls showBarcode. showBarcode reads "serialNo" from the shared
 * SessionStore map and draws it with encodeBarcode.
 */
package app.voucher.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import app.accountselection.AppFragment;
import app.session.SessionStore;

import java.util.Arrays;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class VoucherBarcodeFragment extends AppFragment {

    public ImageView qrImage;
    public TextView barcodeText;
    public Button backToHomeButton;

    public VoucherBarcodeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE applies to the whole activity window, so its content is kept out of
        // screenshots and screen recordings.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }
    private void onBackToHomeClicked(View view) {
        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
    }

    /**
     * Asks the writer for a matrix one pixel high and stretches each module column to
     * barcodeHeight. The drawn width is therefore the matrix width, which may differ from
     * barcodeWidth. For a request of 500 by 200, each matrix column becomes a 200-pixel vertical
     * stripe, black where the module is set and white elsewhere.
     */
    public final Bitmap encodeBarcode(String input, int barcodeWidth, int barcodeHeight) throws WriterException {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        // Encode a single row and stretch each column to the full bitmap height
        BitMatrix bitMatrix = multiFormatWriter.encode(Uri.encode(input), BarcodeFormat.EAN_13, barcodeWidth, 1);
        int bitMatrixWidth = bitMatrix.getWidth();
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, barcodeHeight, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < bitMatrixWidth; x++) {
            int[] pixel = new int[barcodeHeight];
            Arrays.fill(pixel, bitMatrix.get(x, 0) ? Color.BLACK : Color.WHITE);
            // With a stride of 1 and a width of 1, the array is written downward into column x,
            // one element per row.
            bitmap.setPixels(pixel, 0, 1, x, 0, 1, barcodeHeight);
        }
        return bitmap;
    }

    public final void showBarcode() {
        String serialNo = SessionStore.sessionMap.get("serialNo");
        // Any failure, including a serial the EAN-13 writer rejects, falls back to showing the
        // serial with an error note, so the number stays readable.
        try {
            Bitmap qrBitmap = encodeBarcode(serialNo, 500, 200);
            qrImage.setImageBitmap(qrBitmap);
            barcodeText.setText(serialNo);
        } catch (Exception e) {
            e.printStackTrace();
            barcodeText.setText(serialNo + "\nVoucher barcode could not be displayed.");
        }


    }

    public final void setupViews(View view) {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        // A value of 1 means full brightness, and it applies to this activity's window only.
        layoutParams.screenBrightness = 1;
        getActivity().getWindow().setAttributes(layoutParams);

        qrImage = view.findViewById(R.id.img_voucher_qr);
        barcodeText = view.findViewById(R.id.tv_barcode);
        TextView tvTitle = view.findViewById(R.id.tvVoucherTitle);
        backToHomeButton = view.findViewById(R.id.btn_backtohome);
        backToHomeButton.setOnClickListener((v) -> {
            onBackToHomeClicked(v);
        });

        showBarcode();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voucher_history_barcode, container, false);
        setupViews(view);
        return view;
    }

}
