/*
 * Wraps the photo comment calls of the Yupoo REST API: listing, adding, editing and deleting
 * comments. Each public method puts its parameters in a map, has ParameterUtil sign them with the
 * secret, and sends one request on a fresh DefaultHttpClient. getList and delete send a GET with a
 * query string; add and edit send a UTF-8 form POST. Every reply must be HTTP 200, parse as XML
 * and report a stat of "ok", or a YupooException is thrown. getList also stores the page count,
 * total and photo id in fields, so the three getters report only the latest getList that got past
 * the stat check.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Comment;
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

public class CommentAction {
	// Keeps the parser from loading any external entity or DTD named in a response
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		// Every external DTD or entity reference in a reply resolves to empty input, so parsing
		// goes on without fetching anything.
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Set by getList only after a reply passes the stat check; until then it is 0, and a failed
	 * later call leaves the old value.
	 */
	private int pages;
	private int totals;
	private String photoId;

	/**
	 * Returns one page of comments for photoId and, as a side effect, refreshes pages, totals and
	 * photoId for the getters.
	 */
	public ArrayList<Comment> getList(String authToken, String photoId, int page, int perPage) throws YupooException {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.photos.comments.getList");
		requestMap.put("api_key", "YOUR_API_KEY");
		// A null or empty token leaves auth_token out of the signed parameters entirely, so the
		// request goes unauthenticated.
		if (authToken != null && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("photo_id", photoId);
		// Page numbers go out as decimal strings with no range check, so 0 or a negative value
		// reaches the server unchanged.
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");
		ArrayList<Comment> cs = null;
		try {
			// ParameterUtil builds the whole query string from the map and the secret, so the map
			// must hold every parameter before this call.
			HttpGet request = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse response = new DefaultHttpClient().execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// The status is checked before the body is read; a non-200 reply carries its numeric
			// code as the exception code, e.g. "500".
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException("" + status.getStatusCode(), status.getReasonPhrase());
			}
			HttpEntity resEntity = response.getEntity();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(resEntity.getContent());
			RESTResponse restRes = new RESTResponse();
			restRes.parse(doc);
			// Comparing from the literal means a missing stat counts as failure rather than
			// raising a NullPointerException.
			if (!"ok".equals(restRes.getStat())) {
				throw new YupooException(restRes.getErrorCode(), restRes.getErrorMessage());
			}
			// The list exists only after a successful stat, so an empty list means the server
			// listed no comments, not that the call failed.
			cs = new ArrayList<Comment>();
			Element bodyElement = restRes.getBodyElement();
			Element result = XMLUtilities.getChild(bodyElement, "result");
			// DOM returns "" for a missing attribute, and parseInt then throws
			// NumberFormatException, which none of the catches below handles.
			pages = Integer.parseInt(result.getAttribute("pages"));
			totals = Integer.parseInt(result.getAttribute("total"));
			this.photoId = result.getAttribute("photo_id");
			// This searches all descendants of result in document order, not only its direct
			// children.
			NodeList nComment = result.getElementsByTagName("comment");
			int nSize = nComment.getLength();
			for (int j = 0; j < nSize; j++) {
				if (nComment.item(j) instanceof Element) {
					Element e = (Element) nComment.item(j);
					Comment c = new Comment();
					c.setId(e.getAttribute("id"));
					c.setAuthorId(e.getAttribute("author"));
					c.setAuthorname(e.getAttribute("authorname"));
					c.setAuthoricon(e.getAttribute("authoricon"));
					c.setDatecreate(e.getAttribute("datecreate"));
					// Attributes that are absent come back as "", so a Comment may carry empty
					// fields instead of nulls.
					c.setContent(XMLUtilities.getValue(e));
					cs.add(c);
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
		return cs;
	}

	public int getPages() {
		return pages;
	}

	public int getTotals() {
		return totals;
	}

	public String getPhotoId() {
		return photoId;
	}

	/**
	 * Posts a new comment and returns the id the server assigned to it.
	 */
	public String add(String authToken, String photoId, String commentText) throws YupooException {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.photos.comments.add");
		requestMap.put("api_key", "YOUR_API_KEY");
		// Unlike getList, auth_token is always signed and sent here, even when it is null or
		// empty.
		requestMap.put("auth_token", authToken);
		requestMap.put("comment_text", commentText);
		requestMap.put("photo_id", photoId);
		String cid = null;
		try {
			HttpPost request = new HttpPost("https://www.yupoo.com/api/rest/");
			// The form fields repeat the signed map one for one; a field added to only one of the
			// two would make the api_sig not cover what is sent.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("method", "yupoo.photos.comments.add"));
			params.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			params.add(new BasicNameValuePair("auth_token", authToken));
			params.add(new BasicNameValuePair("comment_text", commentText));
			params.add(new BasicNameValuePair("photo_id", photoId));
			// The signature is computed over requestMap and sent as an extra field; api_sig itself
			// is never part of the signed map.
			params.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter("YOUR_API_SECRET", requestMap)));
			// Form encoding in UTF-8 keeps non-ASCII comment text intact in the POST body.
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException("" + status.getStatusCode(), status.getReasonPhrase());
			}
			HttpEntity resEntity = response.getEntity();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(resEntity.getContent());
			RESTResponse restRes = new RESTResponse();
			restRes.parse(doc);
			if (!"ok".equals(restRes.getStat())) {
				throw new YupooException(restRes.getErrorCode(), restRes.getErrorMessage());
			}
			Element bodyElement = restRes.getBodyElement();
			// The new id is read from the comment child of the reply body; a comment element
			// without an id attribute yields "".
			Element comment = XMLUtilities.getChild(bodyElement, "comment");
			cid = comment.getAttribute("id");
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
		return cid;
	}

	/**
	 * Replaces the text of an existing comment; the reply body is only checked for an ok stat and
	 * nothing is returned.
	 */
	public void edit(String authToken, String commentId, String commentText) throws YupooException {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.photos.comments.edit");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("comment_text", commentText);
		requestMap.put("comment_id", commentId);
		try {
			HttpPost request = new HttpPost("https://www.yupoo.com/api/rest/");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// As in add, these fields must match requestMap key for key, with comment_id in place
			// of photo_id.
			params.add(new BasicNameValuePair("method", "yupoo.photos.comments.edit"));
			params.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			params.add(new BasicNameValuePair("auth_token", authToken));
			params.add(new BasicNameValuePair("comment_text", commentText));
			params.add(new BasicNameValuePair("comment_id", commentId));
			params.add(new BasicNameValuePair("api_sig", ParameterUtil.makeParameter("YOUR_API_SECRET", requestMap)));
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = new DefaultHttpClient().execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException("" + status.getStatusCode(), status.getReasonPhrase());
			}
			HttpEntity resEntity = response.getEntity();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(resEntity.getContent());
			RESTResponse restRes = new RESTResponse();
			restRes.parse(doc);
			if (!"ok".equals(restRes.getStat())) {
				throw new YupooException(restRes.getErrorCode(), restRes.getErrorMessage());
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
	}

	/**
	 * Deletes a comment with a signed GET, as getList does, but reads nothing from the reply
	 * beyond its stat.
	 */
	public void delete(String authToken, String commentId) throws YupooException {
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.photos.comments.delete");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("comment_id", commentId);
		try {
			HttpGet request = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpResponse response = new DefaultHttpClient().execute(request);
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			// A non-200 status is reported with its own code and reason phrase before any XML is
			// parsed.
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException("" + status.getStatusCode(), status.getReasonPhrase());
			}
			HttpEntity resEntity = response.getEntity();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(resEntity.getContent());
			RESTResponse restRes = new RESTResponse();
			restRes.parse(doc);
			// The server's error code and message pass through unchanged, so callers can tell them
			// from the local code "-1".
			if (!"ok".equals(restRes.getStat())) {
				throw new YupooException(restRes.getErrorCode(), restRes.getErrorMessage());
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
	}
}
