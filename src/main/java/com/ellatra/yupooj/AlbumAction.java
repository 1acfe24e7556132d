/*
 * Wraps three album calls of the Yupoo REST API: listing a user's albums, paging through the
 * photos of one album, and creating an album. Each method builds a parameter map and sends it over
 * HTTP, as a GET with the parameters in the query string for the two reads and as a POST with a
 * form body for create. It then rejects any status other than 200, parses the body as XML into a
 * RESTResponse, rejects any stat other than "ok", and maps the body elements onto Album, Photo and
 * User objects. getList and getPhotos also leave counts in instance fields. The getters return
 * those counts until the next call overwrites them, so read them right after the call that set
 * them.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Album;
import com.ellatra.yupooj.model.Photo;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AlbumAction
{
    /**
     * Holds the album element's total attribute from the latest getPhotos call. It stays 0 until a
     * getPhotos call gets at least as far as parsing that attribute.
     */
    private int photosTotal;

    /**
     * Holds the album element's pages attribute from the latest getPhotos call, parsed as an int;
     * for example, pages="3" gives 3.
     */
    private int photosPage;

    /**
     * Holds the number of album nodes found by the latest getList call. It is set before the loop,
     * so it already holds the new count even if building an Album fails part way through.
     */
    private int totals;

    public int getPhotosTotal()
    {
        return photosTotal;
    }

    public int getPhotosPage()
    {
        return photosPage;
    }

    public int getTotals()
    {
        return totals;
    }

    /**
     * Returns every album element in the response body as an Album, in document order. The list is
     * never null on a normal return, because every failure path throws YupooException instead.
     * Network, parser and XML errors are wrapped with code "-1". An HTTP status other than 200
     * gives that status as the code, and an API error gives the server's own code and message.
     */
    public ArrayList<Album> getList(String auth_token, String user_id) throws YupooException
    {
        /**
         * 图片集列表
         */
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.albums.getList");
        tParams.put("api_key", "YOUR_API_KEY");
        // A null or empty token leaves auth_token out of the request entirely rather than sending
        // an empty value.
        if (auth_token != null && !auth_token.equals(""))
            tParams.put("auth_token", auth_token);
        tParams.put("user_id", user_id);

        ArrayList<Album> albums = null;
        try
        {
            // ParameterUtil builds the query string from the secret and the whole parameter map,
            // so every entry added above must be in the map before this line.
            HttpGet tGet = new HttpGet("https://www.yupoo.com/api/rest/" + "?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", tParams));
            HttpClient tHttpClient = new DefaultHttpClient();
            HttpResponse tResponse = tHttpClient.execute(tGet);

            StatusLine tStatusLine = tResponse.getStatusLine();
            int tStatus = tStatusLine.getStatusCode();
            // Any status other than 200 stops here before the body is read; for example, 404
            // becomes a YupooException with code "404" and the reason phrase as its message.
            if (HttpStatus.SC_OK != tStatus)
                throw new YupooException(String.valueOf(tStatusLine.getStatusCode()), tStatusLine.getReasonPhrase());
            HttpEntity tEntity = tResponse.getEntity();
            DocumentBuilderFactory tFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder tBuilder = tFactory.newDocumentBuilder();
            // The resolver is set on the builder before parse, so it is in force when the parser
            // meets external entities in the response.
            tBuilder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
            Document tDocument = tBuilder.parse(tEntity.getContent());

            RESTResponse response = new RESTResponse();
            response.parse(tDocument);
            // A well-formed reply can still report failure, so anything other than stat "ok"
            // becomes a YupooException carrying the API's error code and message.
            if (!"ok".equals(response.getStat()))
            {
                throw new YupooException(response.getErrorCode(), response.getErrorMessage());
            }
            albums = new ArrayList<Album>();
            // getElementsByTagName searches all descendants of the body, not just its direct
            // children, so album elements at any depth are collected.
            NodeList nAlbum = response.getBodyElement().getElementsByTagName("album");
            totals = nAlbum.getLength();
            for (int i = 0; i < totals; i++)
            {
                if (nAlbum.item(i) instanceof Element)
                {
                    Album album = new Album();
                    Element pAlbum = (Element) nAlbum.item(i);
                    album.setId(pAlbum.getAttribute("id"));
                    album.setOwnerId(pAlbum.getAttribute("owner"));
                    album.setOwnerName(pAlbum.getAttribute("ownername"));
                    album.setOwnerNick(pAlbum.getAttribute("ownernick"));
                    // DOM getAttribute returns "" for a missing attribute, and Integer.parseInt
                    // then throws NumberFormatException. That exception is not among the catches
                    // below, so it leaves the method unwrapped.
                    album.setPhotosNum(Integer.parseInt(pAlbum.getAttribute("photos")));
                    album.setTitle(XMLUtilities.getChildValue(pAlbum, "title"));
                    album.setDescription(XMLUtilities.getChildValue(pAlbum, "description"));
                    // The cover child is optional. When it is absent, none of the cover fields is
                    // set and they keep the Album defaults.
                    Element cover = XMLUtilities.getChild(pAlbum, "cover");
                    if (cover != null)
                    {
                        album.setCoverId(cover.getAttribute("id"));
                        album.setCoverBucket(cover.getAttribute("bucket"));
                        album.setCoverKey(cover.getAttribute("key"));
                        album.setCoverHost(cover.getAttribute("host"));
                        album.setCoverDir(cover.getAttribute("dir"));
                        album.setCoverFilename(cover.getAttribute("filename"));
                    }
                    albums.add(album);
                }
            }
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
        return albums;
    }

    /**
     * Fetches one page of an album's photos and, as a side effect, records the album's total and
     * pages attributes in photosTotal and photosPage. page and perpage are sent only when greater
     * than zero, so passing 0 or a negative value omits them from the request.
     */
    public ArrayList<Photo> getPhotos(String authToken, String albumId, int page, int perpage)
            throws YupooException
    {
        /**
         * 图片集中的图片
         */
        Map<String, String> tParams = new HashMap<String, String>();
        tParams.put("method", "yupoo.albums.getPhotos");
        tParams.put("api_key", "YOUR_API_KEY");
        if (authToken != null && !authToken.equals(""))
            tParams.put("auth_token", authToken);
        tParams.put("album_id", albumId);
        // For example, page 2 with perpage 0 sends page=2 and no per_page parameter.
        if (page > 0)
            tParams.put("page", String.valueOf(page));
        if (perpage > 0)
            tParams.put("per_page", String.valueOf(perpage));

        ArrayList<Photo> photos = null;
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

            photos = new ArrayList<Photo>();
            // The counts come from the album element's attributes, not from counting photo nodes,
            // so photosTotal can exceed the size of the returned list when only one page is
            // fetched.
            Element album = XMLUtilities.getChild(response.getBodyElement(), "album");
            photosTotal = Integer.parseInt(album.getAttribute("total"));
            photosPage = Integer.parseInt(album.getAttribute("pages"));
            // The search starts from the body rather than from the album element, so photo
            // elements anywhere under the body are included.
            NodeList albumPhotos = response.getBodyElement().getElementsByTagName("photo");
            int n = albumPhotos.getLength();
            for (int i = 0; i < n; i++)
            {
                if (albumPhotos.item(i) instanceof Element)
                {
                    Element e = (Element) albumPhotos.item(i);
                    Photo p = new Photo();
                    p.setPhotoid(e.getAttribute("id"));
                    p.setTitle(e.getAttribute("title"));
                    p.setBucket(e.getAttribute("bucket"));
                    p.setKey(e.getAttribute("key"));
                    p.setFilename(e.getAttribute("filename"));
                    p.setHost(e.getAttribute("host"));
                    p.setDir(e.getAttribute("dir"));
                    // Each photo gets its own User, built only from the owner and ownername
                    // attributes; no nickname is set here.
                    User owner = new User();
                    owner.setUserID(e.getAttribute("owner"));
                    owner.setUserName(e.getAttribute("ownername"));
                    p.setOwner(owner);
                    photos.add(p);
                }
            }

        }
        catch (ClientProtocolException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        catch (IOException e)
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
        catch (ParserConfigurationException e)
        {
            throw new YupooException("-1", e.getMessage());
        }
        return photos;
    }

    /**
     * Creates an album and returns an Album holding only the id, title and description read back
     * from the reply. The owner, cover and photo count fields are left unset.
     */
    public Album create(String authToken, String title, String desc) throws YupooException
    {
        //创建图片集
        Map<String, String> params = new HashMap<String, String>();
        params.put("method", "yupoo.albums.create");
        params.put("api_key", "YOUR_API_KEY");
        params.put("auth_token", authToken);
        params.put("title", title);
        // A null or empty description is dropped from both the map and the form list, which keeps
        // the two identical.
        if(desc != null && !"".equals(desc))
            params.put("description", desc);

        Album album = null;
        try
        {
            HttpPost tPost = new HttpPost("https://www.yupoo.com/api/rest/");
            List<NameValuePair> tParams = new ArrayList<NameValuePair>();
            tParams.add(new BasicNameValuePair("method", "yupoo.albums.create"));
            tParams.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
            tParams.add(new BasicNameValuePair("auth_token", authToken));
            tParams.add(new BasicNameValuePair("title", title));
            if(desc != null && !"".equals(desc))
                tParams.add(new BasicNameValuePair("description", desc));
            // api_sig is computed from the params map, not from the list. Any field added to the
            // form must therefore also be added to params, or the signature will cover a different
            // set of fields than the one posted.
            tParams.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter("YOUR_API_SECRET",
                    params)));
            // The form is encoded as UTF-8 so that non-ASCII titles and descriptions survive the
            // POST.
            tPost.setEntity(new UrlEncodedFormEntity(tParams, "UTF-8"));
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
            album = new Album();
            // The new album's id is read from an attribute, while title and description come from
            // child element text, the same shape getList reads.
            Element eAlbum = XMLUtilities.getChild(response.getBodyElement(), "album");
            album.setId(eAlbum.getAttribute("id"));
            album.setTitle(XMLUtilities.getChildValue(eAlbum, "title"));
            album.setDescription(XMLUtilities.getChildValue(eAlbum, "description"));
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
        return album;
    }
    
}
