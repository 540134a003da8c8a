package com.obletor.app.courier.kuriersystem;

/**
 * A reply of the courier server together with the action it answers.
 */
public class ApiResponse {
    private final String action;
    private final String response;

    public ApiResponse(String action, String response) {
        this.action = action;
        this.response = response;
    }

    public String getAction() {
        return action;
    }

    public String getResponse() {
        return response;
    }
}
