/*
 * Enumerates photo report reasons, each carrying the string sent as the report request's reason
 * field.
 */
package eu.miratec.api;

public enum PhotoReportReason {
	wrongMeal("wrong_meal"), offensive("offensive"), other("other");

	PhotoReportReason(String apiExpression) {
		this.apiExpression = apiExpression;
	}

	private String apiExpression;

	String getApiExpression() {
		return apiExpression;
	}

}
