/*
 * Wraps the authentication calls of the Yupoo REST API and turns each successful reply into a frob
 * string or a User carrying an auth token. getToken takes the frob that getFrob returns.
 * checkToken and getFullToken read the same reply shape from an existing token or a mini token.
 * login and register both go through signIn, which POSTs a form with an api_sig field instead of
 * using a GET query string. Every call builds a fresh HttpClient, rejects statuses other than 200
 * and any stat other than "ok", and wraps network and XML errors in YupooException with code "-1".
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Has no fields, so each call depends only on its arguments and the server's reply.
 */
public class AuthAction
{
    /**
     * 获取 frob
     */
    public String getFrob() throws YupooException
    {
        // Only method and api_key go into the request; getFrob takes no token or user input.
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.auth.getFrob");
        tParams.put("api_key", "YOUR_API_KEY");
        String frob = null;
        try
        {
            HttpGet tGet = new HttpGet("https://www.yupoo.com/api/rest/" + "?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", tParams));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tGet);
            StatusLine tStatusLine = tResponse.getStatusLine();

            int tStatus = tStatusLine.getStatusCode();
            // A status other than 200 is reported with the numeric status as the error code; for
            // example, 500 gives code "500".
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());

            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            // The resolver is installed before parse so that it governs how external entities in
            // the reply are resolved.
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());
            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            // The HTTP call can succeed while the API still reports failure, so the stat value is
            // checked before the body is read.
            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            // The frob is the text content of the body element itself, not of a child element.
            frob = XMLUtilities.getValue(response.getBodyElement());
        }
        catch (ClientProtocolException e)
        {
            // All five caught failure types map to the same code "-1" with the underlying message,
            // so callers cannot tell a network fault from a malformed reply by code alone.
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        // frob is assigned on every path that reaches this return without throwing.
        return frob;
    }

    /**
     * 用 frob 换取授权token
     */
    public User getToken(String frob) throws YupooException
    {
        // Unlike the album reads, no auth_token is sent here; the frob alone goes with method and
        // api_key.
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.auth.getToken");
        tParams.put("api_key", "YOUR_API_KEY");
        tParams.put("frob", frob);

        User user = null;
        try
        {
            HttpGet tGet = new HttpGet("https://www.yupoo.com/api/rest/" + "?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", tParams));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tGet);
            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());
            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());
            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }

            // The User is built from two places in the body: the token is the text of a token
            // child, while id, username and nickname are attributes of a user child.
            user = new User();
            user.setAuthToken(XMLUtilities.getChildValue(response.getBodyElement(), "token"));
            Element eUser = XMLUtilities.getChild(response.getBodyElement(), "user");
            user.setUserID(eUser.getAttribute("id"));
            user.setUserName(eUser.getAttribute("username"));
            user.setNickName(eUser.getAttribute("nickname"));
        }
        catch (ClientProtocolException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        return user;
    }

    /**
     * Sends an existing token and returns the User the server associates with it, parsed in the
     * same way as in getToken. The token in the result comes from the reply, not from the
     * argument.
     */
    public User checkToken(String auth_token) throws YupooException
    {
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.auth.checkToken");
        tParams.put("api_key", "YOUR_API_KEY");
        // auth_token is always put here, even when it is null or empty, unlike the album reads,
        // which drop an empty token.
        tParams.put("auth_token", auth_token);

        User user = null;
        try
        {
            HttpGet tGet = new HttpGet("https://www.yupoo.com/api/rest/" + "?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", tParams));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tGet);
            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());
            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());
            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            // This reply parsing is repeated in getToken, getFullToken and signIn, so a change to
            // the reply shape must be made in all four.
            user = new User();
            user.setAuthToken(XMLUtilities.getChildValue(response.getBodyElement(), "token"));
            Element eUser = XMLUtilities.getChild(response.getBodyElement(), "user");
            user.setUserID(eUser.getAttribute("id"));
            user.setUserName(eUser.getAttribute("username"));
            user.setNickName(eUser.getAttribute("nickname"));

        }
        catch (ClientProtocolException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        return user;
    }

    /**
     * Trades a mini token for a User with a token, reading the reply in the same shape as getToken
     * and checkToken.
     */
    public User getFullToken(String minitoken) throws YupooException
    {
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.auth.getFullToken");
        tParams.put("api_key", "YOUR_API_KEY");
        // The argument is sent under the parameter name mini_token.
        tParams.put("mini_token", minitoken);

        User user = null;
        try
        {
            HttpGet tGet = new HttpGet("https://www.yupoo.com/api/rest/" + "?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", tParams));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tGet);

            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());

            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());

            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            user = new User();
            user.setAuthToken(XMLUtilities.getChildValue(response.getBodyElement(), "token"));
            Element eUser = XMLUtilities.getChild(response.getBodyElement(), "user");
            user.setUserID(eUser.getAttribute("id"));
            user.setUserName(eUser.getAttribute("username"));
            user.setNickName(eUser.getAttribute("nickname"));

        }
        catch (ClientProtocolException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        return user;
    }

    /**
     * Delegates to signIn with a null email, so no email field is signed or posted.
     */
    public User login(String username, String password) throws YupooException
    {
        return signIn("yupoo.auth.login", username, password, null);
    }

    /**
     * login 与 register 共用的请求与回应；email 只在给出时发送
     */
    private User signIn(String method, String username, String password, String email) throws YupooException
    {
        // This map is used only to compute api_sig; the POST body is the tPairs list. Both must
        // carry the same fields, including the optional email, for the signature to match what is
        // posted.
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", method);
        tParams.put("api_key", "YOUR_API_KEY");
        tParams.put("username", username);
        tParams.put("password", password);
        // Only null omits the email. An empty string is still sent, unlike the description check
        // in AlbumAction.create, which also drops "".
        if (email != null)
            tParams.put("email", email);

        User user = null;
        try
        {
            // The call uses POST rather than GET, so username and password travel in the form body
            // instead of in the URL.
            HttpPost tPost = new HttpPost("https://www.yupoo.com/api/rest/");
            List<NameValuePair> tPairs = new ArrayList<NameValuePair>();
            tPairs.add(new BasicNameValuePair("method", method));
            tPairs.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
            tPairs.add(new BasicNameValuePair("username", username));
            tPairs.add(new BasicNameValuePair("password", password));
            if (email != null)
                tPairs.add(new BasicNameValuePair("email", email));
            // api_sig is added last and is computed from tParams, which never holds api_sig, so
            // the signature does not include itself.
            tPairs.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter("YOUR_API_SECRET", tParams)));

            // UTF-8 form encoding keeps non-ASCII usernames and passwords intact.
            tPost.setEntity(new UrlEncodedFormEntity(tPairs, "UTF-8"));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tPost);

            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());

            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());

            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            // Both login and register return a User read from the same token and user elements, so
            // a successful register yields a usable token just as login does.
            user = new User();
            user.setAuthToken(XMLUtilities.getChildValue(response.getBodyElement(), "token"));
            Element eUser = XMLUtilities.getChild(response.getBodyElement(), "user");
            user.setUserID(eUser.getAttribute("id"));
            user.setUserName(eUser.getAttribute("username"));
            user.setNickName(eUser.getAttribute("nickname"));
        }
        catch (ClientProtocolException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        // user is non-null here, because every failure above throws before this return.
        return user;
    }

    /**
     * 注册新用户，成功后即为登录状态（回应与 login 相同）
     */
    public User register(String username, String password, String email) throws YupooException
    {
        // Sends the same request as login plus the email field, so any change to signIn's reply
        // parsing affects both methods.
        return signIn("yupoo.auth.register", username, password, email);
    }
}
