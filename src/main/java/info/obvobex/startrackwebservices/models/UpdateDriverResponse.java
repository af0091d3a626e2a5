/*
 * Holds the outcome of a driver update: the raw JSON text, a result flag that starts false, and an
 * image ID, each exposed through plain getters and setters.
 */
package info.obvobex.startrackwebservices.models;

public class UpdateDriverResponse {
	String jsonResponse = null;
	Boolean result = false;
	String imageID = null;

	public String getJsonResponse() {
		return jsonResponse;
	}

	public void setJsonResponse(String jsonResponse) {
		this.jsonResponse = jsonResponse;
	}

	public Boolean getResult() {
		return result;
	}

	public void setResult(Boolean result) {
		this.result = result;
	}

	public String getImageID() {
		return imageID;
	}

	public void setImageID(String imageID) {
		this.imageID = imageID;
	}
}
