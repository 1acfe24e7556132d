/*
 * Wraps the contact calls of the Yupoo REST API. Each public method fills a parameter map, sends
 * it to the REST endpoint and parses the XML reply with DOM. The three read calls send the map as
 * a signed query string, while add and remove send it as a URL-encoded form POST. Every method
 * then takes the same path: HTTP status check, RESTResponse.parse, a stat check against "ok", then
 * reading attributes of the body element into Contact objects or a YupooException. The two list
 * methods also store the reply's page count and total in instance fields, so getPages and getTotal
 * reflect the latest list reply parsed on this object.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Contact;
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
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContactAction {
	/**
	 * Page count from the last list reply. It stays 0 until getList or getPublicContact reads a
	 * result element, and a later failing call does not reset it.
	 */
	private int pages = 0;
	/**
	 * Total contact count from the last list reply, set right after pages in the same step.
	 */
	private int total = 0;

	public int getPages() {
		return pages;
	}

	public int getTotal() {
		return total;
	}

	/**
	 * 获取联系人列表
	 * 
	 * @param authToken
	 * @param page
	 * @param perPage
	 * @return
	 * @throws YupooException
	 */
	public ArrayList<Contact> getList(String authToken, int page, int perPage)
			throws YupooException {
		// ParameterUtil.getRequestStr receives the secret and this map and produces the whole
		// query string appended after "?", so every request parameter must go into this map rather
		// than onto the URL directly.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getList");
		requestMap.put("api_key", "YOUR_API_KEY");
		// auth_token is sent only when non-null and non-empty, so an anonymous call simply omits
		// it.
		if (authToken != null && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		// Integers become decimal strings by concatenation, e.g. page 3 gives "3".
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");
		ArrayList<Contact> ret = null;
		try {
			HttpGet httpGet = new HttpGet("https://www.yupoo.com/api/rest/?"
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			// A fresh client is built for each call; nothing is pooled or kept between calls.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			// Any status other than 200 becomes a YupooException and the body is not parsed. Its
			// code is the status number as text, e.g. "404", and its message is the reason phrase.
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException(String.valueOf(statusLine
						.getStatusCode()), statusLine.getReasonPhrase());
			} else {
				HttpEntity httpEntity = httpResponse.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The resolver is set before parse so that it governs any external entity the
				// reply names.
				builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
				Document doc = builder.parse(httpEntity.getContent());
				RESTResponse resp = new RESTResponse();
				resp.parse(doc);
				// The constant comes first so that a missing stat (null) also counts as failure
				// instead of throwing.
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(), resp
							.getErrorMessage());
				} else {
					ret = new ArrayList<Contact>();
					Element e = XMLUtilities.getChild(resp.getBodyElement(),
							"result");
					// getAttribute returns an empty string when the attribute is absent, and
					// parseInt then throws NumberFormatException. None of the catch clauses below
					// take it, so it reaches the caller unwrapped, and pages may already be
					// updated when total fails.
					pages = Integer.parseInt(e.getAttribute("pages"));
					total = Integer.parseInt(e.getAttribute("total"));
					// getElementsByTagName matches contact elements at any depth below result, in
					// document order.
					NodeList contactList = e.getElementsByTagName("contact");
					for (int n = 0, len = contactList.getLength(); n < len; n++) {
						// Only Element nodes become contacts. Each contact's four attributes are
						// copied as strings, with absent ones copied as empty strings.
						if (contactList.item(n) instanceof Element) {
							Element contact = (Element) contactList.item(n);
							Contact c = new Contact();
							c.setUserID(contact.getAttribute("id"));
							c.setUserName(contact.getAttribute("username"));
							c.setNickName(contact.getAttribute("nickname"));
							c.setIcon(contact.getAttribute("icon"));
							ret.add(c);
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so its clause must stay ahead
			// of the IOException one or the code won't compile. Every transport and parse failure
			// maps to code "-1" with the original message.
			throw new YupooException("-1", e.getMessage());
		} catch (IOException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new YupooException("-1", e.getMessage());
		} catch (IllegalStateException e) {
			// getContent on the entity may throw IllegalStateException, which is wrapped the same
			// way.
			throw new YupooException("-1", e.getMessage());
		} catch (SAXException e) {
			throw new YupooException("-1", e.getMessage());
		}
		return ret;
	}

	/**
	 * 功能同getList，但取得指定用户的公开联系人列表
	 * 
	 * @param authToken
	 * @param userId
	 * @param page
	 * @param perPage
	 * @return
	 * @throws YupooException
	 */
	public ArrayList<Contact> getPublicContact(String authToken,
			String userId, int page, int perPage) throws YupooException {
		// Same flow as getList, with user_id added to the signed parameters. It writes the same
		// pages and total fields, so interleaving the two list calls makes the getters report
		// whichever call ran last.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getPublicList");
		requestMap.put("api_key", "YOUR_API_KEY");
		if (authToken != null && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("user_id", userId);
		requestMap.put("page", page + "");
		requestMap.put("per_page", perPage + "");
		ArrayList<Contact> ret = null;
		try {
			HttpGet httpGet = new HttpGet("https://www.yupoo.com/api/rest/?"
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException(String.valueOf(statusLine
						.getStatusCode()), statusLine.getReasonPhrase());
			} else {
				HttpEntity httpEntity = httpResponse.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
				Document doc = builder.parse(httpEntity.getContent());
				RESTResponse resp = new RESTResponse();
				resp.parse(doc);
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(), resp
							.getErrorMessage());
				} else {
					ret = new ArrayList<Contact>();
					Element e = XMLUtilities.getChild(resp.getBodyElement(),
							"result");
					// A reply missing pages or total fails here with an unwrapped
					// NumberFormatException, as in getList.
					pages = Integer.parseInt(e.getAttribute("pages"));
					total = Integer.parseInt(e.getAttribute("total"));
					NodeList contactList = e.getElementsByTagName("contact");
					for (int n = 0, len = contactList.getLength(); n < len; n++) {
						if (contactList.item(n) instanceof Element) {
							Element contact = (Element) contactList.item(n);
							Contact c = new Contact();
							c.setUserID(contact.getAttribute("id"));
							c.setUserName(contact.getAttribute("username"));
							c.setNickName(contact.getAttribute("nickname"));
							c.setIcon(contact.getAttribute("icon"));
							ret.add(c);
						}
					}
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
		return ret;
	}

	/**
	 * Get all information of given contact.
	 * 
	 * @param authToken
	 * @param userId
	 * @return
	 * @throws YupooException
	 */
	public Contact getContact(String authToken, String userId)
			throws YupooException {
		// Signed like the list calls. The reply's body is expected to hold one contact element,
		// including the is_friend and is_family flags that the list calls do not read.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.getContact");
		requestMap.put("api_key", "YOUR_API_KEY");
		if (authToken != null && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("user_id", userId);
		Contact contact = null;
		try {
			HttpGet httpGet = new HttpGet("https://www.yupoo.com/api/rest/?"
					+ ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpGet);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException(String.valueOf(statusLine
						.getStatusCode()), statusLine.getReasonPhrase());
			} else {
				HttpEntity httpEntity = httpResponse.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
				Document doc = builder.parse(httpEntity.getContent());
				RESTResponse resp = new RESTResponse();
				resp.parse(doc);
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(), resp
							.getErrorMessage());
				} else {
					// A reply that fails to parse midway ends in a YupooException, not a half-filled contact
					try {
						Element e;
						// A successful reply with no body element yields null rather than an
						// exception, so the caller must check for it.
						if (resp.getBodyElement() != null) {
							e = XMLUtilities.getChild(resp.getBodyElement(),
									"contact");
						} else {
							return contact;
						}
						contact = new Contact();
						contact.setUserID(e.getAttribute("id"));
						contact.setUserName(e.getAttribute("username"));
						contact.setNickName(e.getAttribute("nickname"));
						contact.setIcon(e.getAttribute("icon"));
						// is_friend and is_family are parsed as ints, e.g. "1" gives 1. An empty
						// or non-numeric value throws NumberFormatException, which the
						// RuntimeException clause below catches.
						contact.setIsFriend(Integer.parseInt(e
								.getAttribute("is_friend")));
						contact.setIsFamily(Integer.parseInt(e
								.getAttribute("is_family")));
					} catch (RuntimeException e) {
						// Uses the same "-1" code as transport failures, so the code alone does
						// not separate a malformed contact from a network error.
						throw new YupooException("-1", e.getMessage());
					}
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
		return contact;
	}

	/**
	 * 添加用户
	 * 
	 * @param authToken
	 * @param userId
	 * @param isFriend
	 * @param isFamily
	 * @return
	 * @throws YupooException
	 */
	public Contact add(String authToken, String userId, int isFriend,
			int isFamily) throws YupooException {
		// requestMap is used only to compute api_sig. The form sends paramValues while the
		// signature is made from this map, so both must carry the same names and values.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.add");
		requestMap.put("api_key", "YOUR_API_KEY");
		// Unlike the read calls, auth_token is always included here, even when null or empty.
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);
		requestMap.put("is_friend", String.valueOf(isFriend));
		requestMap.put("is_family", String.valueOf(isFamily));
		Contact contact = null;
		try {
			HttpPost httpPost = new HttpPost("https://www.yupoo.com/api/rest/");
			List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
			paramValues.add(new BasicNameValuePair("method",
					"yupoo.contacts.add"));
			paramValues
					.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			paramValues.add(new BasicNameValuePair("auth_token", authToken));
			paramValues.add(new BasicNameValuePair("user_id", userId));
			paramValues.add(new BasicNameValuePair("is_friend", String
					.valueOf(isFriend)));
			paramValues.add(new BasicNameValuePair("is_family", String
					.valueOf(isFamily)));
			// api_sig is added last and is not part of requestMap, so the value
			// ParameterUtil.makeParameter returns is computed from every other posted field but
			// not from itself.
			paramValues.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_API_SECRET", requestMap)));
			// The form is URL-encoded as UTF-8, so non-ASCII values such as user IDs are sent as
			// percent-encoded UTF-8 bytes.
			httpPost.setEntity(new UrlEncodedFormEntity(paramValues,
					HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException(String.valueOf(statusLine
						.getStatusCode()), statusLine.getReasonPhrase());
			} else {
				HttpEntity httpEntity = httpResponse.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
				Document doc = builder.parse(httpEntity.getContent());
				RESTResponse resp = new RESTResponse();
				resp.parse(doc);
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(), resp
							.getErrorMessage());
				} else {
					// If the reply lacks is_friend or is_family, parseInt throws
					// NumberFormatException. It is not among the catch clauses, so it reaches the
					// caller unwrapped instead of a YupooException.
					contact = new Contact();
					Element e = XMLUtilities.getChild(resp.getBodyElement(),
							"contact");
					contact.setUserID(e.getAttribute("id"));
					contact.setUserName(e.getAttribute("username"));
					contact.setNickName(e.getAttribute("nickname"));
					contact.setIcon(e.getAttribute("icon"));
					contact.setIsFriend(Integer.parseInt(e
							.getAttribute("is_friend")));
					contact.setIsFamily(Integer.parseInt(e
							.getAttribute("is_family")));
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
		return contact;
	}

	/**
	 * 删除用户
	 * 
	 * @param authToken
	 * @param userId
	 * @throws YupooException
	 */
	public void remove(String authToken, String userId) throws YupooException {
		// Same signing rule as add: requestMap and paramValues must list the same fields with the
		// same values.
		Map<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("method", "yupoo.contacts.remove");
		requestMap.put("api_key", "YOUR_API_KEY");
		requestMap.put("auth_token", authToken);
		requestMap.put("user_id", userId);
		try {
			HttpPost httpPost = new HttpPost("https://www.yupoo.com/api/rest/");
			List<NameValuePair> paramValues = new ArrayList<NameValuePair>();
			paramValues.add(new BasicNameValuePair("method",
					"yupoo.contacts.remove"));
			paramValues
					.add(new BasicNameValuePair("api_key", "YOUR_API_KEY"));
			paramValues.add(new BasicNameValuePair("auth_token", authToken));
			paramValues.add(new BasicNameValuePair("user_id", userId));
			paramValues.add(new BasicNameValuePair("api_sig", ParameterUtil
					.makeParameter("YOUR_API_SECRET", requestMap)));
			httpPost.setEntity(new UrlEncodedFormEntity(paramValues,
					HTTP.UTF_8));
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient
					.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (HttpStatus.SC_OK != statusCode) {
				throw new YupooException(String.valueOf(statusLine
						.getStatusCode()), statusLine.getReasonPhrase());
			} else {
				HttpEntity httpEntity = httpResponse.getEntity();
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
				Document doc = builder.parse(httpEntity.getContent());
				RESTResponse resp = new RESTResponse();
				resp.parse(doc);
				// Success yields no value; a normal return is the only sign of success, and the
				// reply body beyond stat is ignored.
				if (!"ok".equals(resp.getStat())) {
					throw new YupooException(resp.getErrorCode(), resp
							.getErrorMessage());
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
	}
}
