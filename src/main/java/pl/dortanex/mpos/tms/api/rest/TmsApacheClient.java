package pl.dortanex.mpos.tms.api.rest;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpClient;

import retrofit.client.ApacheClient;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * Retrofit client over the Apache HttpClient that signs every request in with the credentials set
 * last: username and password as HTTP Basic authorization, or the token as a Bearer authorization,
 * and with neither when none is set. The setters may be called from any thread.
 */
public class TmsApacheClient extends ApacheClient {

    private volatile String username;
    private volatile String password;
    private volatile String token;

    public TmsApacheClient(HttpClient client) {
        super(client);
    }

    @Override
    public Response execute(Request request) throws IOException {
        List<Header> headers = new ArrayList<Header>(request.getHeaders());
        String authorization = getAuthorization();
        if (authorization != null) {
            headers.add(new Header("Authorization", authorization));
        }
        Response response = super.execute(new Request(request.getMethod(), request.getUrl(), headers, request.getBody()));
        // The host refuses a request with the HTTP status of its POSResponseCode and the code in a
        // JSON body; that body is handed on as the answer, so callers read the code from it.
        if ((response.getStatus() < 200 || response.getStatus() >= 300) && response.getBody() != null
                && response.getBody().mimeType() != null && response.getBody().mimeType().startsWith("application/json")) {
            return new Response(response.getUrl(), 200, response.getReason(), response.getHeaders(), response.getBody());
        }
        return response;
    }

    private String getAuthorization() {
        String username = this.username;
        String token = this.token;
        if (username != null) {
            String credentials = username + ":" + (password != null ? password : "");
            return "Basic " + new String(Base64.encodeBase64(credentials.getBytes(Charset.forName("UTF-8"))));
        }
        if (token != null) {
            return "Bearer " + token;
        }
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        if (username != null) {
            token = null;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        if (token != null) {
            username = null;
            password = null;
        }
    }
}
