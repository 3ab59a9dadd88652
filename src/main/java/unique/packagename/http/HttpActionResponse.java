/*
 * Holds the outcome of an HTTP action: a status plus string results or an object, a fail reason
 * and exception, an HTTP status code, or selected headers, depending on which constructor is used.
 * Once other responses are added with add, this instance acts as a container. Its getters then
 * delegate to the first added response, while getResponses exposes all of them in order.
 */
package unique.packagename.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class which represent response from server.
 * 
 * {@link #getResults()} method return array of Strings which can be parsed to anything.
 */
public class HttpActionResponse {
	
	private Object resultObj;
	
	private String[] results;

	private String reasonFail;
	
	private Exception exception;

	private Status status;
	
	private int statusCode;
	
	private Map<String, String> headers;

	/**
	 * This stays null until the first add call. While it is null, every getter returns this
	 * instance's own fields.
	 */
	private List<HttpActionResponse> responses;
	
	public List<HttpActionResponse> getResponses() {
		return responses;
	}
	public HttpActionResponse(Status status, String[] result) {
		this.status = status;
		this.results = result;
	}

	public HttpActionResponse(Status status, int statusCode) {
		this.status = status;
		this.statusCode = statusCode;
	}
	public HttpActionResponse(Status status, Object object) {
		this.status = status;
		this.resultObj = object;
	}
	public HttpActionResponse(Status status, String[] result, Object object) {
		this.status = status;
		this.results = result;
		this.resultObj = object;
	}

	public HttpActionResponse(Status status, String reasonFail, Exception e) {
		this.status = status;
		this.reasonFail = reasonFail;
		this.exception = e;
	}

	public HttpActionResponse(Status status, Map<String, String> headers, String[] result, Object object) {
		this.status = status;
		this.headers = headers;
		this.results = result;
		this.resultObj = object;
	}

	public HttpActionResponse() {
	}

	public Status getStatus() {
		// In a batch whose responses are [FAIL, OK], this returns FAIL, taken from the first entry
		// only. A default-constructed instance with nothing added returns null.
		return responses == null ? status : responses.get(0).getStatus();
	}

	/**
	 * Get result from server.
	 * Use this method only if Object isn't send
	 */
	public String[] getResults() {
		return responses == null ? results : responses.get(0).getResults();
	}

	/**
	 * Get result from server.
	 * Use this method only if Object is send
	 */
	public Object getObj() {
		return responses == null ? resultObj : responses.get(0).getObj();
	}

	public int getStatusCode() {
		return responses == null ? statusCode : responses.get(0).getStatusCode();
	}

	public enum Status {
		OK, FAIL, AUTH_FAIL;
	}

	public void add(HttpActionResponse response) {
		if (responses == null){
			responses = new LinkedList<HttpActionResponse>();
		}
		responses.add(response);
	}

	public Map<String, String> getHeaders() {
		return responses == null ? headers : responses.get(0).getHeaders();
	}

	/**
	 * These codes are stored as statusCode when a request fails before any HTTP status is
	 * available. They lie outside the range of real HTTP status codes, so the two can be told
	 * apart.
	 */
	public static interface Code {
		int JSON_EXCEPTION = 996;
		int ILLEGAL_STATE_EXCEPTION = 997;
		int IO_EXCEPTION = 998;
		int CLIENT_PROTOCOL_EXCEPTION = 998;
		int UNKNOWN_EXCEPTION = 999;
	}
	
}
