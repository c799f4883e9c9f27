package eu.miratec.api;

/**
 * Exception that carries the server's error details (message, method, request) and a status code,
 * which only code in this package sets.
 */
public class ApiServerException extends Exception {
    private static final long serialVersionUID = -448341400809873204L;
    
    private Error error;
    private int statusCode;

    /**
     * getRequest and getMethod read error directly, so they need error to be set.
     */
    public String getRequest() {
        return error.request;
    }

    public String getMethod() {
        return error.method;
    }

    @Override
    public String getMessage() {
        // Falls back to the exception's own message when the server sent none.
        return error.message != null ? error.message : super.getMessage();
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static class Error {
        private String message;
        private String method;
        private String request;
    }
}
