/*
 * Reads a user's photos, upload quota and profile from the Yupoo REST endpoint, each with one
 * signed GET built by ParameterUtil.getRequestStr. Every method takes the same path: require HTTP
 * 200, parse the body into a DOM with external entities resolved to nothing, let RESTResponse
 * extract stat and body, and throw YupooException unless stat is "ok". getPhotos then maps each
 * photo element to a Photo with an owner User and stores the page count and total for getPages and
 * getTotals. getUploadStatus and findPeopleById instead read named children of the body into an
 * UploadStatus or a User.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.UploadStatus;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PeopleAction {

	/**
	 * Filled only by getPhotos, and 0 until it first reaches the result element. pages is written
	 * before totals, so a failed total parse leaves them mismatched.
	 */
	private int pages;
	private int totals;

	/**
	 * 返回该用户的照片列表。支持分页。
	 * 
	 * @param authToken
	 *            the auth token
	 * @param userId
	 *            the user id
	 * @param page
	 *            the page
	 * @param perPage
	 *            the per page
	 * @return the photos
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public ArrayList<Photo> getPhotos(String authToken, String userId,
			int page, int perPage) throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("method", "yupoo.people.getPhotos");
		paraMap.put("api_key", "YOUR_API_KEY");
		// The token is optional. It is added only when non-null and non-empty, so anonymous calls
		// leave the key out entirely.
		if (null != authToken && !authToken.equals("")) {
			paraMap.put("auth_token", authToken);
		}
		paraMap.put("user_id", userId);
		paraMap.put("page", String.valueOf(page));
		// Sent as decimal strings without range checks. For example, page 3 and perPage 10 become
		// "3" and "10".
		paraMap.put("per_page", String.valueOf(perPage));

		ArrayList<Photo> lPhoto = null;

		try {
			HttpGet get = new HttpGet("https://www.yupoo.com/api/rest/" + "?"
					+ ParameterUtil.getRequestStr("YOUR_SECRET_KEY",
							paraMap));

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(get);

			StatusLine status = response.getStatusLine();
			// A non-200 status ends the call before parsing, with the numeric code as text, for
			// example "403", plus the reason phrase.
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
				// Any external entity or DTD resolves to an empty stream, so parsing uses the
				// response body alone.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(entity.getContent());
			RESTResponse rps = new RESTResponse();
			rps.parse(dom);

			// HTTP 200 can still carry an API error. A stat other than "ok", null included, throws
			// with the body's code and message.
			if (!("ok".equals(rps.getStat()))) {
				throw new YupooException(rps.getErrorCode(), rps
						.getErrorMessage());
			}

			lPhoto = new ArrayList<Photo>();

			Element result = XMLUtilities.getChild(rps.getBodyElement(),
					"result");
			// A missing attribute reads as "", so Integer.parseInt throws NumberFormatException,
			// which is not among the caught types.
			this.pages = Integer.parseInt(result.getAttribute("pages"));
			this.totals = Integer.parseInt(result.getAttribute("total"));

			// Matches all photo descendants of the body, in document order, and that order is the
			// list order.
			NodeList nPhoto = rps.getBodyElement().getElementsByTagName("photo");

			int nSize = nPhoto.getLength();

			for (int i = 0; i < nSize; i++) {
				if (!(nPhoto.item(i) instanceof Element)) {
					continue;
				} else {
					Photo photoEntity = new Photo();
					Element pElement = (Element) nPhoto.item(i);
					// Attributes absent from a photo element come back as "", so the matching
					// fields hold empty strings.
					photoEntity.setPhotoid(pElement.getAttribute("id"));

					// The owner comes from the owner, ownername and ownernick attributes on the
					// same element, without another request.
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

					lPhoto.add(photoEntity);
				}
			}

		} catch (ClientProtocolException e) {
			// Each caught failure becomes code "-1" with only the cause's message.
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

		// Non-null on return, since every failure above throws. The list may be empty.
		return lPhoto;
	}

	/**
	 * Returns the value from the latest getPhotos, not from the other two methods.
	 */
	public int getPages() {
		return pages;
	}

	public int getTotals() {
		return totals;
	}

	/**
	 * 获取该用户的上传情况
	 * 
	 * @param authToken
	 *            the auth token
	 * @param userId
	 *            the user id
	 * @return the upload status
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public UploadStatus getUploadStatus(String authToken, String userId)
			throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("method", "yupoo.people.getUploadStatus");
		paraMap.put("api_key", "YOUR_API_KEY");
		// Same optional-token rule as getPhotos: the key is left out when the token is null or
		// empty.
		if (null != authToken && !authToken.equals("")) {
			paraMap.put("auth_token", authToken);
		}
		paraMap.put("user_id", userId);

		// Set only after stat is "ok", so a returned status is always non-null.
		UploadStatus upStatus = null;

		try {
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

			upStatus = new UploadStatus();

			// The id is an attribute of the user child, while username is read as a child value,
			// so the two fields come from different kinds of nodes.
			String sUserid = XMLUtilities.getChild(rps.getBodyElement(), "user")
					.getAttribute("id");
			upStatus.setUserId(sUserid);

			String sUpUserName = XMLUtilities.getChildValue(rps
					.getBodyElement(), "username");
			upStatus.setUserName(sUpUserName);

			Element eBandwidth = XMLUtilities.getChild(rps.getBodyElement(),
					"bandwidth");
			String sBandwidthMax = eBandwidth.getAttribute("max");
			String sBandwidthUsed = eBandwidth.getAttribute("used");
			// Long.parseLong accepts values above 2147483647, such as "5368709120", that
			// Integer.parseInt would reject. An empty or non-numeric attribute throws
			// NumberFormatException, which passes through uncaught.
			upStatus.setBandWidthMax(Long.parseLong(sBandwidthMax));
			upStatus.setBandWidthUsed(Long.parseLong(sBandwidthUsed));

			Element fileSize = XMLUtilities.getChild(rps.getBodyElement(),
					"filesize");
			String sFileSizeMax = fileSize.getAttribute("max");
			// Only the maximum file size is read. The filesize element's other attributes are
			// ignored.
			upStatus.setFileSizeMax(Long.parseLong(sFileSizeMax));
		} catch (ClientProtocolException e) {
			// Each caught failure maps to code "-1" with only the cause's message.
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

		return upStatus;
	}

	/**
	 * 获取该用户的信息
	 * 
	 * @param authToken
	 *            the auth token
	 * @param userId
	 *            the user id
	 * @return the user
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public User findPeopleById(String authToken, String userId)
			throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("method", "yupoo.people.findById");
		paraMap.put("api_key", "YOUR_API_KEY");
		// The token is included only when non-empty, as in the other two methods.
		if (null != authToken && !authToken.equals("")) {
			paraMap.put("auth_token", authToken);
		}
		paraMap.put("user_id", userId);

		User user = null;

		try {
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

			// Created only after the stat check, so a normal return is never null.
			user = new User();

			// The id comes from the user element's attribute, while the remaining fields are read
			// as child values of the body.
			Element eUser = XMLUtilities.getChild(rps.getBodyElement(), "user");

			user.setUserID(eUser.getAttribute("id"));
			user
					.setUserName(XMLUtilities.getChildValue(
							rps.getBodyElement(), "username"));
			user.setIcon(XMLUtilities.getChildValue(rps.getBodyElement(),
					"icon"));
			// The vip text must parse as a decimal int such as "1". Anything else throws
			// NumberFormatException, which the catches below do not convert.
			user.setVip(Integer.parseInt(XMLUtilities.getChildValue(rps
					.getBodyElement(), "vip")));

			user.setNickName(XMLUtilities.getChildValue(rps.getBodyElement(),
					"nickname"));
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

		// Reached only after every field above has been read without an exception.
		return user;
	}
}
