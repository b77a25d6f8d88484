package app.auth;

/** A picked row of a list dialog (CountryPicker). */
public interface ResultCallback {

    void onResult(String id, int position);
}
