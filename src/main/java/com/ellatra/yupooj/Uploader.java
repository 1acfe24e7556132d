/*
 * Sends one photo file and its text parameters to the upload endpoint as a multipart POST, signed
 * through ParameterUtil, then parses the XML reply with RESTResponse and returns the text of its
 * body element as the new photo id. Non-200 statuses and failed replies become YupooException with
 * the server's code; transport, parser and signing failures become YupooException with code -1.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class Uploader
{
    /**
     * 上传照片（multipart POST 到 https://www.yupoo.com/api/upload/）。
     * params 中的 "photo" 是文件名，文件本身作为名为 photo 的文件部分发出；
     * api_sig 按所有文本参数（含 photo 文件名、api_key、auth_token）计算。
     *
     * @return 新照片的 id
     */
    public String upload(File file, HashMap<String, String> params, String authToken) throws YupooException
    {
        // Works on a copy, so the caller's map is not changed by the added api_key, auth_token and
        // photo entries.
        Map<String, String> tParams = new HashMap<String, String>(params);
        tParams.put("api_key", "YOUR_API_KEY");
        tParams.put("auth_token", authToken);
        // A photo entry given by the caller wins over the file's own name, both as the part's
        // filename and in the signature.
        if (tParams.get("photo") == null)
            tParams.put("photo", file.getName());

        String photoId = null;
        try
        {
            Charset tUtf8 = Charset.forName("UTF-8");
            ContentType tText = ContentType.create("text/plain", tUtf8);
            MultipartEntityBuilder tBuilder = MultipartEntityBuilder.create();
            tBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            tBuilder.setCharset(tUtf8);
            for (Map.Entry<String, String> e : tParams.entrySet())
            {
                // photo is left out of the text parts but stays in tParams, so it is still signed;
                // null values are sent as empty text.
                if (!"photo".equals(e.getKey()))
                    tBuilder.addTextBody(e.getKey(), e.getValue() == null ? "" : e.getValue(), tText);
            }
            // The signature is computed from tParams, and api_sig is added only to the multipart
            // body, not to tParams.
            tBuilder.addTextBody("api_sig", ParameterUtil.makeParameter("YOUR_API_SECRET", tParams), tText);
            // The content type is guessed from the name's extension, e.g. a .jpg name gives
            // image/jpeg; unknown names fall back to application/octet-stream.
            String tType = URLConnection.guessContentTypeFromName(tParams.get("photo"));
            tBuilder.addBinaryBody("photo", file,
                    tType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.create(tType), tParams.get("photo"));

            HttpPost tPost = new HttpPost("https://www.yupoo.com/api/upload/");
            tPost.setEntity(tBuilder.build());
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tPost);

            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            // Thrown inside the try but not caught below, since YupooException is none of the
            // caught types, so the HTTP code and reason reach the caller.
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());

            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tDocBuilder = tFactory.newDocumentBuilder();
            // Any external entity or DTD the reply names is read as empty input.
            tDocBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tDocBuilder.parse(tEntity.getContent());

            RESTResponse response = new RESTResponse();
            response.parse(tDocument);

            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            // An ok reply with no body element gives a null id.
            photoId = XMLUtilities.getValue(response.getBodyElement());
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
            // Also reached when signing throws IllegalStateException from ParameterUtil.
            throw new YupooException("-1", e.getMessage());
        }
        catch (SAXException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        return photoId;
    }
}
