/*
 * Receives a registration's outcome: a result string on success or an error message.
 */
package telugu.baibil.gcm;

public interface RegistrationCallback {
	void onSuccess(String regId);
    void onError(String errorMessage);
}
