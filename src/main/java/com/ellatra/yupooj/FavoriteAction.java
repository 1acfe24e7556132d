/*
 * Adds, lists and removes favorite photos through the Yupoo REST endpoint, with one HTTP request
 * per call. add and remove send a POST form whose api_sig comes from ParameterUtil.makeParameter
 * over a map holding the same pairs as the form; getList sends a GET whose query string
 * ParameterUtil.getRequestStr builds from its map. Each method requires HTTP 200, parses the body
 * into a DOM, passes it to RESTResponse and insists on stat "ok" before reading anything. getList
 * also stores the reply's page count and total in fields that getPages and getTotal read
 * afterwards.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.StringReader;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FavoriteAction {

	/**
	 * Page count from the result element of the latest getList that got that far; 0 until then, or
	 * whatever setPages last stored.
	 */
	private int pages;

	/**
	 * Read from the total attribute right after pages, so a total that fails to parse leaves pages
	 * updated and this value from an earlier reply.
	 */
	private int total;

	/**
	 * 将一个照片标注为收藏。注意本方法需要参数photo_id以及X-Auth-Token。
	 * 
	 * @param authToken
	 *            the auth token
	 * @param photoId
	 *            the photo id
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public void add(String authToken, String photoId) throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		// These four entries are the signing input and must match the form pairs below one for
		// one; a field added to only one side makes api_sig cover a different set than the body
		// carries.
		paraMap.put("method", "yupoo.favorites.add");
		paraMap.put("api_key", "YOUR_API_KEY");
		paraMap.put("auth_token", authToken);
		paraMap.put("photo_id", photoId);

		try {
			HttpPost post = new HttpPost("https://www.yupoo.com/api/rest/");

			List<NameValuePair> lNVPair = new ArrayList<NameValuePair>();
			lNVPair.add(new BasicNameValuePair("method",
					"yupoo.favorites.add"));
			lNVPair.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			lNVPair.add(new BasicNameValuePair("auth_token", authToken));
			lNVPair.add(new BasicNameValuePair("photo_id", photoId));

			// The signature is added last and is kept out of paraMap, so it never feeds its own
			// computation.
			lNVPair.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_SECRET_KEY", paraMap)));

			// UTF-8 form encoding turns non-ASCII characters in the token or id into UTF-8
			// percent-escapes.
			post.setEntity(new UrlEncodedFormEntity(lNVPair, HTTP.UTF_8));

			DefaultHttpClient client = new DefaultHttpClient();

			// A fresh client per call, so no connection or state is shared between requests or
			// between methods.
			HttpResponse response = client.execute(post);

			StatusLine status = response.getStatusLine();
			// Any status but 200 fails before the body is read. For example, a 404 becomes
			// YupooException("404", reason phrase).
			if (HttpStatus.SC_OK != status.getStatusCode()) {
				throw new YupooException(
						String.valueOf(status.getStatusCode()), status
								.getReasonPhrase());
			}

			HttpEntity entity = response.getEntity();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不解析外部实体
			builder.setEntityResolver(new EntityResolver() {
				// Any external entity or DTD the reply refers to resolves to an empty stream, so
				// parsing fetches nothing further and such references add no content.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// HttpEntity.getContent can throw IllegalStateException, which is why that type is
			// among the catches below.
			Document dom = builder.parse(entity.getContent());
			RESTResponse rps = new RESTResponse();
			rps.parse(dom);

			// HTTP 200 alone is not success: the API reports failures inside the body. A stat
			// other than "ok", null included, becomes a YupooException carrying the body's own
			// code and message.
			if (!("ok".equals(rps.getStat()))) {
				throw new YupooException(rps.getErrorCode(), rps
						.getErrorMessage());
			}

		} catch (ClientProtocolException e) {
			// Transport, I/O, parser-setup and XML failures all map to code "-1", and only the
			// cause's message is kept.
			throw new YupooException("-1", e.getMessage());
		} catch (IOException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (SAXException e) {
			throw new YupooException("-1", e.getMessage());
		}

	}

	/**
	 * 返回用户收藏得照片列表。需要在参数中指定用户ID(user_id)，如果登陆用户收藏的内容，
	 * 还需提供登陆用户的X-Auth-Token。 支持分页。
	 * 
	 * @param authToken
	 *            the auth token
	 * @param userId
	 *            the user id
	 * @param page
	 *            the page
	 * @param perPage
	 *            the per page
	 * @return the list
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public ArrayList<Photo> getList(String authToken, String userId, int page,
			int perPage) throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("method", "yupoo.favorites.getList");
		paraMap.put("api_key", "YOUR_API_KEY");
		// The token goes into the map only when it is non-null and non-empty, so an anonymous
		// listing omits the key rather than sending it blank.
		if (null != authToken && !authToken.equals("")) {
			paraMap.put("auth_token", authToken);
		}
		paraMap.put("user_id", userId);
		// page and perPage are sent as decimal strings, with no range check here. For example,
		// page 2 and perPage 20 become "2" and "20".
		paraMap.put("page", String.valueOf(page));
		paraMap.put("per_page", String.valueOf(perPage));

		// Stays null only on paths that throw, so a normal return is a list, possibly empty.
		ArrayList<Photo> lphoto = null;

		try {
			// Everything after "?" comes from ParameterUtil.getRequestStr over paraMap; nothing is
			// added to the URL here.
			HttpGet get = new HttpGet("https://www.yupoo.com/api/rest/" + "?"
					+ ParameterUtil.getRequestStr("YOUR_SECRET_KEY",
							paraMap));

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(get);

			StatusLine status = response.getStatusLine();
			if (HttpStatus.SC_OK != status.getStatusCode()) {
				throw new YupooException(
						String.valueOf(status.getStatusCode()), status
								.getReasonPhrase());
			}

			HttpEntity entity = response.getEntity();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不解析外部实体
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(entity.getContent());
			RESTResponse rps = new RESTResponse();
			rps.parse(dom);

			if (!("ok".equals(rps.getStat()))) {
				throw new YupooException(rps.getErrorCode(), rps
						.getErrorMessage());
			}

			lphoto = new ArrayList<Photo>();

			Element result = XMLUtilities.getChild(rps.getBodyElement(),
					"result");
			// DOM getAttribute returns "" for a missing attribute, so an absent pages or total
			// makes Integer.parseInt throw NumberFormatException, which none of the catches below
			// converts.
			this.pages = Integer.parseInt(result.getAttribute("pages"));
			this.total = Integer.parseInt(result.getAttribute("total"));

			// getElementsByTagName matches every descendant of the body element, not only the
			// children of result, in document order, and that order carries over to the returned
			// list.
			NodeList nPhoto = rps.getBodyElement().getElementsByTagName("photo");

			int nSize = nPhoto.getLength();

			for (int i = 0; i < nSize; i++) {
				// Only Element nodes are turned into Photo objects.
				if (!(nPhoto.item(i) instanceof Element)) {
					continue;
				} else {
					Photo photoEntity = new Photo();
					Element pElement = (Element) nPhoto.item(i);
					// Attributes absent from a photo element come back as "", so the matching
					// Photo and User fields hold empty strings, not null.
					photoEntity.setPhotoid(pElement.getAttribute("id"));

					// The owner is built from three attributes on the photo element itself, so no
					// extra request is made per photo.
					User owner = new User();
					owner.setUserID(pElement.getAttribute("owner"));
					owner.setUserName(pElement.getAttribute("ownername"));
					owner.setNickName(pElement.getAttribute("ownernick"));

					photoEntity.setTitle(pElement.getAttribute("title"));
					photoEntity.setBucket(pElement.getAttribute("bucket"));
					photoEntity.setKey(pElement.getAttribute("key"));
					photoEntity.setHost(pElement.getAttribute("host"));
					photoEntity.setDir(pElement.getAttribute("dir"));
					photoEntity.setFilename(pElement.getAttribute("filename"));

					photoEntity.setOwner(owner);

					lphoto.add(photoEntity);
				}
			}

		} catch (ClientProtocolException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (IOException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (SAXException e) {
			throw new YupooException("-1", e.getMessage());
		}

		return lphoto;
	}

	/**
	 * 去除照片的收藏标注，注意本方法需要参数photo_id以及X-Auth-Token。
	 * 
	 * @param authToken
	 *            the auth token
	 * @param photoId
	 *            the photo id
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public void remove(String authToken, String photoId) throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		// Same signing, form and reply checks as add. The method name must be changed in both the
		// map and the form list.
		paraMap.put("method", "yupoo.favorites.remove");
		paraMap.put("api_key", "YOUR_API_KEY");
		paraMap.put("auth_token", authToken);
		paraMap.put("photo_id", photoId);

		try {
			HttpPost post = new HttpPost("https://www.yupoo.com/api/rest/");

			List<NameValuePair> lNVPair = new ArrayList<NameValuePair>();
			lNVPair.add(new BasicNameValuePair("method",
					"yupoo.favorites.remove"));
			lNVPair.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			lNVPair.add(new BasicNameValuePair("auth_token", authToken));
			lNVPair.add(new BasicNameValuePair("photo_id", photoId));

			lNVPair.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_SECRET_KEY", paraMap)));

			// Encoded the same way as in add, so both calls sign and send identical kinds of
			// bodies.
			post.setEntity(new UrlEncodedFormEntity(lNVPair, HTTP.UTF_8));

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(post);

			StatusLine status = response.getStatusLine();
			if (HttpStatus.SC_OK != status.getStatusCode()) {
				throw new YupooException(
						String.valueOf(status.getStatusCode()), status
								.getReasonPhrase());
			}

			HttpEntity entity = response.getEntity();

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 不解析外部实体
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(entity.getContent());
			RESTResponse rps = new RESTResponse();
			rps.parse(dom);

			// A removal the server rejects surfaces here as the body's error code, not as an HTTP
			// status.
			if (!("ok".equals(rps.getStat()))) {
				throw new YupooException(rps.getErrorCode(), rps
						.getErrorMessage());
			}

		} catch (ClientProtocolException e) {
			// As in add, each caught failure becomes code "-1" with the cause's message.
			throw new YupooException("-1", e.getMessage());
		} catch (IOException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (IllegalStateException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (SAXException e) {
			throw new YupooException("-1", e.getMessage());
		}
	}

	/**
	 * Returns the page count from the latest getList, or 0 before the first call.
	 */
	public int getPages() {
		return pages;
	}

	/**
	 * The next getList that reaches the result element overwrites this value.
	 */
	public void setPages(int pages) {
		this.pages = pages;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * The next getList that reaches the result element overwrites this value as well.
	 */
	public void setTotal(int total) {
		this.total = total;
	}
}
