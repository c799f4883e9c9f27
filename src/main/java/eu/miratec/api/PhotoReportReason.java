package eu.miratec.api;

public enum PhotoReportReason {
	/**
	 * Each constant carries the value sent as the report's reason field.
	 */
	wrongMeal("wrong_meal"), offensive("offensive"), other("other");

	PhotoReportReason(String s) {
		this.apiExpression = s;
	}

	private String apiExpression;

	String getApiExpression() {
		return apiExpression;
	}

}
