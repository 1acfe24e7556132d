/*
 * Wraps the photo calls of a REST service. Each public method fills a parameter map and sends it
 * either as a signed GET query string or as a signed form POST, then parses the XML reply with DOM
 * into model objects (Photo, User, Statistics, Perms, Size) or into nothing. Every call follows
 * the same path. A non-200 HTTP status becomes a YupooException, and so does a parsed RESTResponse
 * whose stat is not "ok". Transport and parser exceptions are rewrapped with code "-1". The only
 * state kept between calls is pages and total: the two paged list methods write them and getPages
 * and getTotal read them back, so those getters mean something only after such a call has parsed
 * its result.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.model.Perms;
import com.ellatra.yupooj.model.Photo;
import com.ellatra.yupooj.model.Size;
import com.ellatra.yupooj.model.Statistics;
import com.ellatra.yupooj.model.User;
import com.ellatra.yupooj.utils.ParameterUtil;
import com.ellatra.yupooj.utils.XMLUtilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no credentials: each method takes the auth token as an argument and builds a fresh
 * DefaultHttpClient, so one instance can serve calls made with different tokens, but pages and
 * total then reflect whichever paged list call ran last on this instance.
 */
public class PhotoAction {
	/**
	 * Page count from the result element of the latest getContactsPhotos or getNotInAlbum reply;
	 * it is 0 until one of them parses a result, and a call that fails before reaching the result
	 * leaves the previous value in place.
	 */
	private int pages;
	/**
	 * Total item count from the same result element; it is parsed right after pages, so a reply
	 * whose total is not numeric leaves pages already updated while total keeps its older value.
	 */
	private int total;
	
	
	public int getPages() {
		return pages;
	}


	public int getTotal() {
		return total;
	}


	/**
	 * 获取照片信息
	 * @param authToken可以为空
	 * @param photoId照片Id不可以为空
	 */
	public Photo getInfo(String authToken,String photoId) throws YupooException{
		RESTResponse rest;
		Element body;
		Photo photo = null;
		// The map holds every request parameter, the method name included; it is handed to
		// ParameterUtil.getRequestStr with the secret, and the returned string becomes the whole
		// query string of the GET URL.
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getInfo");
		requestMap.put("api_key","YOUR_API_KEY");
		// A null or empty token is left out, so the request then carries no auth_token parameter
		// at all; photoId is put unconditionally, even when null.
		if( ( null != authToken ) && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("photo_id",photoId);
		try {
			// Nothing is appended after the string from getRequestStr, so any further parameter
			// has to be placed in requestMap before this line to reach the service.
			HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
	        HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
	        StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        // Any status other than 200 becomes a YupooException carrying the numeric status as
	        // text and the reason phrase, e.g. a 404 reply gives code "404", and the body is not
	        // parsed in that case.
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// External entities referenced by the reply are looked up through
			// XMLUtilities.NO_EXTERNAL_ENTITIES rather than through the parser's default
			// resolution.
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			// RESTResponse splits the reply into stat, error code, error message and body element;
			// "ok".equals also treats a missing stat as a failure, and the service's own error
			// code and message are passed on unchanged.
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
			
			photo = new Photo();
			body = rest.getBodyElement();
			// These attributes sit on the body element itself; DOM getAttribute returns an empty
			// string for an absent attribute, so missing text fields end up as "" rather than
			// null.
			photo.setPhotoid(body.getAttribute("id"));
			photo.setBucket(body.getAttribute("bucket"));
			photo.setKey(body.getAttribute("key"));
			photo.setHost(body.getAttribute("host"));
			photo.setDir(body.getAttribute("dir"));
			photo.setFilename(body.getAttribute("filename"));
			// Numeric attributes go through Integer.parseInt, so an absent (empty) or non-numeric
			// license or isfavorite throws NumberFormatException, which none of the catch blocks
			// below handle and which therefore reaches the caller as it is.
			photo.setLicense(Integer.parseInt(body.getAttribute("license")));
			photo.setOriginalformat(body.getAttribute("originalformat"));
			photo.setIsfavorite(Integer.parseInt(body.getAttribute("isfavorite")));
			try {
				if((null != body.getAttribute("secret")))
					photo.setSecret(body.getAttribute("secret"));
			} catch(NullPointerException e) {
				e.printStackTrace();
			}
			
			// Owner, visibility, editability, dates and statistics are child elements looked up by
			// tag through XMLUtilities.getChild, while title and description are taken as the text
			// values of child elements.
			Element owner = XMLUtilities.getChild(body, "owner");
			User user = new User();
			user.setUserID(owner.getAttribute("id"));
			user.setUserName(owner.getAttribute("username"));
			user.setNickName(owner.getAttribute("nickname"));
			
			photo.setOwner(user);
			photo.setTitle(XMLUtilities.getChildValue(rest.getBodyElement(), "title"));
			photo.setDescription(XMLUtilities.getChildValue(rest.getBodyElement(), "description"));
			Element visibility = XMLUtilities.getChild(body, "visibility");
			// The four visibility flags are kept as the integers given in the reply, e.g.
			// ispublic="1" stores 1; the same parseInt rule applies to the editability and
			// statistics counters below.
			photo.setIsPublic(Integer.parseInt(visibility.getAttribute("ispublic")));
			photo.setIscontacts(Integer.parseInt(visibility.getAttribute("iscontacts")));
			photo.setIsfriends(Integer.parseInt(visibility.getAttribute("isfriends")));
			photo.setIsfamily(Integer.parseInt(visibility.getAttribute("isfamily")));
			
			Element editability = XMLUtilities.getChild(body, "editability");
			photo.setCancomment(Integer.parseInt(editability.getAttribute("cancomment")));
			photo.setCanaddmeta(Integer.parseInt(editability.getAttribute("canaddmeta")));
			
			Element dates = XMLUtilities.getChild(body, "dates");
			// The posted value is stored as the raw attribute string, with no conversion to a date
			// type.
			photo.setPosted(dates.getAttribute("posted"));
			
			Element statistics = XMLUtilities.getChild(body, "statistics");
			Statistics stat = new Statistics();
			stat.setComments(Integer.parseInt(statistics.getAttribute("comments")));
			stat.setViews(Integer.parseInt(statistics.getAttribute("views")));
			stat.setNotes(Integer.parseInt(statistics.getAttribute("notes")));
			stat.setFavorites(Integer.parseInt(statistics.getAttribute("favorites")));
			photo.setStat(stat);
		} catch(ClientProtocolException e) {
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
		// A normal return always carries a filled Photo, because every failure path above throws
		// instead of falling through with photo still null.
		return photo;
	}
	
	/**
	 * 设置照片标题和简介
	 * @param authToken
	 * @param photoId
	 * @param title
	 * @param description可以为空
	 * @throws YupooException
	 * return void
	 */
	public void setMeta(String authToken,String photoId,String title,String description) throws YupooException {
		RESTResponse rest;
		// requestMap is never sent itself; it repeats the form fields so that
		// ParameterUtil.makeParameter can compute the api_sig value from them, and description is
		// added to both under the same non-empty test.
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.setMeta");
		requestMap.put("api_key","YOUR_API_KEY");
		requestMap.put("auth_token",authToken);
		requestMap.put("photo_id",photoId);
		requestMap.put("title",title);
		// A null or empty description is left out of the request rather than sent as an empty
		// value, while title is always included.
		if(null != description && !("").equals(description))
			requestMap.put("description", description);
		
		try {
			HttpPost httpPost = new HttpPost("https://www.yupoo.com/api/rest/");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("method","yupoo.photos.setMeta"));
			nvps.add(new BasicNameValuePair("api_key","YOUR_API_KEY"));
			nvps.add(new BasicNameValuePair("auth_token",authToken));
			nvps.add(new BasicNameValuePair("photo_id",photoId));
			nvps.add(new BasicNameValuePair("title",title));
			if( ( null != description ) && !("").equals(description))
				nvps.add(new BasicNameValuePair("description", description));
			// api_sig is added last and is computed from requestMap, which never holds api_sig, so
			// the map lists exactly the posted fields other than the signature.
			nvps.add(new BasicNameValuePair("api_sig",ParameterUtil.makeParameter("YOUR_API_SECRET", requestMap)));
			// The fields are URL-encoded as UTF-8 into the POST body, so a title with non-ASCII
			// text is sent as percent-encoded UTF-8 bytes.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			// Nothing is read from a successful reply; the method reports the outcome only by
			// throwing on a non-200 status or a non-"ok" stat.
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
		} catch(ClientProtocolException e) {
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
	 * Looks up the photos on either side of photoId and returns them in a two-slot array, index 0
	 * for prev and index 1 for next, using the same signed GET and checks as getInfo.
	 */
	public Photo[] getContext(String authToken,String photoId) throws YupooException {
		RESTResponse rest;
		Photo[] pictures = null;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getContext");
		requestMap.put("api_key","YOUR_API_KEY");
		if( ( null != authToken ) && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("photo_id",photoId);
		try {
			HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
	        HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
	        StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
			
			// After a successful parse the array always has length 2 and both slots hold a Photo
			// object, never null.
			pictures = new Photo[2];
			Photo prev = new Photo();
			Element prevEle = XMLUtilities.getChild(rest.getBodyElement(), "prev");
			// When the prev element has no attributes, the slot gets the Photo created just above
			// with none of its setters called, so callers need to look at its fields rather than
			// test the slot for null.
			if(prevEle.hasAttributes()) {
				prev.setPhotoid(prevEle.getAttribute("id"));
				User owner = new User();
				// Owner data arrive here as flat attributes on the element (owner, ownername,
				// ownernick), unlike getInfo, which reads a nested owner element.
				owner.setUserID(prevEle.getAttribute("owner")); 
				owner.setUserName(prevEle.getAttribute("ownername")); 
				owner.setNickName(prevEle.getAttribute("ownernick")); 
				prev.setTitle(prevEle.getAttribute("title")); 
				prev.setBucket(prevEle.getAttribute("bucket"));
				prev.setKey(prevEle.getAttribute("key"));
				prev.setHost(prevEle.getAttribute("host"));
				prev.setDir(prevEle.getAttribute("dir"));
				prev.setFilename(prevEle.getAttribute("filename"));
				
				prev.setOwner(owner);
			}
			
			pictures[0] = prev;
			
			Photo next = new Photo();
			Element nextEle = XMLUtilities.getChild(rest.getBodyElement(), "next");
			// The next element is handled exactly like prev: no attributes leave a Photo with no
			// setters called in slot 1.
			if(nextEle.hasAttributes()) {
				next.setPhotoid(nextEle.getAttribute("id"));
				User owner = new User();
				owner.setUserID(nextEle.getAttribute("owner")); 
				owner.setUserName(nextEle.getAttribute("ownername")); 
				owner.setNickName(nextEle.getAttribute("ownernick")); 
				next.setTitle(nextEle.getAttribute("title")); 
				next.setBucket(nextEle.getAttribute("bucket"));
				next.setKey(nextEle.getAttribute("key"));
				next.setHost(nextEle.getAttribute("host"));
				next.setDir(nextEle.getAttribute("dir"));
				next.setFilename(nextEle.getAttribute("filename"));
				
				next.setOwner(owner);
			}
			
			pictures[1] = next;
		} catch(ClientProtocolException e) {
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
		return pictures;
	}
	
	/**
	 * Fetches one page of photos from the token holder's contacts; page, perPage and singlePhoto
	 * are always sent as decimal strings, even when 0, and the paging counters are updated as a
	 * side effect.
	 */
	public ArrayList<Photo> getContactsPhotos(String authToken,int page,int perPage,int singlePhoto) throws YupooException {
		RESTResponse rest;
		ArrayList<Photo> photos = null;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getContactsPhotos");
		requestMap.put("api_key","YOUR_API_KEY");
		if( ( null != authToken ) && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("page",String.valueOf(page));
		requestMap.put("per_page",String.valueOf(perPage));
		requestMap.put("single_photo",String.valueOf(singlePhoto));
		try {
			HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
	        HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
	        StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
			
			photos = new ArrayList<Photo>();
			Element result = XMLUtilities.getChild(rest.getBodyElement(), "result");
			// A result with pages="5" and total="93", for example, makes getPages() return 5 and
			// getTotal() return 93 afterwards.
			pages = Integer.parseInt(result.getAttribute("pages")); 
			total = Integer.parseInt(result.getAttribute("total")); 
			
			// getElementsByTagName searches every descendant of the body in document order, so
			// photo elements are collected at any depth under it, including inside result.
			NodeList nList = rest.getBodyElement().getElementsByTagName("photo");
			int n = nList.getLength();
			for(int i = 0; i < n; i++) {
				// Each Element node gives one Photo whose owner fields come from that node's own
				// attributes, in the same flat layout as in getContext.
				if(nList.item(i) instanceof Element) {
					Photo photo = new Photo();
					Element pElement = (Element) nList.item(i);
					photo.setPhotoid(pElement.getAttribute("id")); 
					
					User owner = new User();
					owner.setUserID(pElement.getAttribute("owner")); 
					owner.setUserName(pElement.getAttribute("ownername")); 
					owner.setNickName(pElement.getAttribute("ownernick")); 
					
					photo.setTitle(pElement.getAttribute("title")); 
					photo.setBucket(pElement.getAttribute("bucket"));
					photo.setKey(pElement.getAttribute("key"));
					photo.setHost(pElement.getAttribute("host"));
					photo.setDir(pElement.getAttribute("dir"));
					photo.setFilename(pElement.getAttribute("filename"));
					
					photo.setOwner(owner);
					photos.add(photo);
				}
			}
			// A page with no photo elements still returns an empty list, not null.
			return photos;
		} catch(ClientProtocolException e) {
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
	 * Deletes photoId with a signed POST; unlike the other POST methods, the form list and api_sig
	 * are built before the try block, so anything thrown while building them is not mapped by the
	 * handlers below.
	 */
	public void delete(String authToken,String photoId) throws YupooException {
		RESTResponse rest;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.delete");
		requestMap.put("api_key","YOUR_API_KEY");
		// auth_token is always put here, with no null or empty check as in the GET methods.
		requestMap.put("auth_token",authToken);
		requestMap.put("photo_id",photoId);
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("method","yupoo.photos.delete"));
		nvps.add(new BasicNameValuePair("api_key","YOUR_API_KEY"));
		nvps.add(new BasicNameValuePair("auth_token",authToken));
		nvps.add(new BasicNameValuePair("photo_id",photoId));
		nvps.add(new BasicNameValuePair("api_sig",ParameterUtil.makeParameter("YOUR_API_SECRET", requestMap)));
		try {
			HttpPost httpPost = new HttpPost("https://www.yupoo.com/api/rest/");
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status_code), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
		} catch(UnsupportedEncodingException e) {
			throw new YupooException("-1", e.getMessage());
		} catch(ClientProtocolException e) {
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
	 * Returns a map with five keys (view, comment, addmeta, blogthis, viewexif), each holding a
	 * Perms built from four integer flags.
	 */
	public HashMap<String,Perms> getPerms(String authToken,String photoId) throws YupooException {
		RESTResponse rest;
		Perms perm = null;
		HashMap<String,Perms> permsMap = null;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getPerms");
		requestMap.put("api_key","YOUR_API_KEY");
		if( ( null != authToken ) && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("photo_id",photoId);
		
		try {
			HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
	        HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
	        StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
			
			// The five permission groups are children of a perms element under the body; each is
			// read the same way and stored under its own tag name.
			Element perms = XMLUtilities.getChild(rest.getBodyElement(), "perms");
			permsMap = new HashMap<String,Perms>();
			Element view = XMLUtilities.getChild(perms, "view");
			perm = new Perms();
			perm.setIspublic(Integer.parseInt(view.getAttribute("ispublic")));
			// This reads the attribute iscontact, singular, while getInfo reads iscontacts from
			// the visibility element.
			perm.setIscontact(Integer.parseInt(view.getAttribute("iscontact")));
			perm.setIsfamily(Integer.parseInt(view.getAttribute("isfamily")));
			perm.setIsfriends(Integer.parseInt(view.getAttribute("isfriends")));
			// perm is reassigned to a new Perms before each group, so each map entry is a separate
			// object.
			permsMap.put("view", perm);
			
			Element comment = XMLUtilities.getChild(perms, "comment");
			perm = new Perms();
			perm.setIspublic(Integer.parseInt(comment.getAttribute("ispublic")));
			perm.setIscontact(Integer.parseInt(comment.getAttribute("iscontact")));
			perm.setIsfamily(Integer.parseInt(comment.getAttribute("isfamily")));
			perm.setIsfriends(Integer.parseInt(comment.getAttribute("isfriends")));
			permsMap.put("comment", perm);
			
			Element addmeta = XMLUtilities.getChild(perms, "addmeta");
			perm = new Perms();
			perm.setIspublic(Integer.parseInt(addmeta.getAttribute("ispublic")));
			perm.setIscontact(Integer.parseInt(addmeta.getAttribute("iscontact")));
			perm.setIsfamily(Integer.parseInt(addmeta.getAttribute("isfamily")));
			perm.setIsfriends(Integer.parseInt(addmeta.getAttribute("isfriends")));
			permsMap.put("addmeta", perm);
			
			Element blogthis = XMLUtilities.getChild(perms, "blogthis");
			perm = new Perms();
			perm.setIspublic(Integer.parseInt(blogthis.getAttribute("ispublic")));
			perm.setIscontact(Integer.parseInt(blogthis.getAttribute("iscontact")));
			perm.setIsfamily(Integer.parseInt(blogthis.getAttribute("isfamily")));
			perm.setIsfriends(Integer.parseInt(blogthis.getAttribute("isfriends")));
			permsMap.put("blogthis", perm);
			
			Element viewexif = XMLUtilities.getChild(perms, "viewexif");
			perm = new Perms();
			perm.setIspublic(Integer.parseInt(viewexif.getAttribute("ispublic")));
			perm.setIscontact(Integer.parseInt(viewexif.getAttribute("iscontact")));
			perm.setIsfamily(Integer.parseInt(viewexif.getAttribute("isfamily")));
			perm.setIsfriends(Integer.parseInt(viewexif.getAttribute("isfriends")));
			permsMap.put("viewexif", perm);
		} catch(ClientProtocolException e) {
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
		// A normal return always carries all five entries, because a missing or non-numeric flag
		// throws before the map is returned.
		return permsMap;
	}
	
	/**
	 * Each of the five permission arguments is passed through as a string and is sent only when
	 * non-null and non-empty, so passing null or "" for a group leaves it out of the request.
	 */
	public void setPerms(String authToken,String photoId,String view,String comment,
			String addmeta, String blogthis, String viewexif) throws YupooException {
		RESTResponse rest;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.setPerms");
		requestMap.put("api_key","YOUR_API_KEY");
		requestMap.put("auth_token",authToken);
		requestMap.put("photo_id",photoId);
		// The same five tests are repeated for the form list below, so requestMap, which feeds
		// api_sig, holds exactly the posted fields other than the signature.
		if(null != view && !"".equals(view))
			requestMap.put("view", view);
		if(null != comment && !"".equals(comment))
			requestMap.put("comment", comment);
		if(null != addmeta && !"".equals(addmeta))
			requestMap.put("addmeta", addmeta);
		if(null != blogthis && !"".equals(blogthis))
			requestMap.put("blogthis", blogthis);
		if(null != viewexif && !"".equals(viewexif))
			requestMap.put("viewexif", viewexif);
		try {
			HttpPost httpPost = new HttpPost("https://www.yupoo.com/api/rest/");
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("method","yupoo.photos.setPerms"));
			nvps.add(new BasicNameValuePair("api_key","YOUR_API_KEY"));
			nvps.add(new BasicNameValuePair("auth_token",authToken));
			nvps.add(new BasicNameValuePair("photo_id",photoId));
			if(null != view && !"".equals(view))
				nvps.add(new BasicNameValuePair("view", view));
			if(null != comment && !"".equals(comment))
				nvps.add(new BasicNameValuePair("comment", comment));
			if(null != addmeta && !"".equals(addmeta))
				nvps.add(new BasicNameValuePair("addmeta", addmeta));
			if(null != blogthis && !"".equals(blogthis))
				nvps.add(new BasicNameValuePair("blogthis", blogthis));
			if(null != viewexif && !"".equals(viewexif))
				nvps.add(new BasicNameValuePair("viewexif", viewexif));
			// The signature is added after the optional fields and is computed from the map filled
			// above.
			nvps.add(new BasicNameValuePair("api_sig",ParameterUtil.makeParameter("YOUR_API_SECRET", requestMap)));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps,"UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			StatusLine status = httpResponse.getStatusLine();
	        final int status_code = status.getStatusCode();
	        if (HttpStatus.SC_OK != status_code ) {
	            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
	        }
	        HttpEntity entity = httpResponse.getEntity();
	        
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = dbf.newDocumentBuilder();
			builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
			Document doc = builder.parse(entity.getContent());
			rest = new RESTResponse();
			rest.parse(doc);
			if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			}
		} catch(ClientProtocolException e) {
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
	 * Calls yupoo.photos.getSizes and returns one Size per size element in the reply, in document
	 * order, each with label, source, URL and pixel dimensions.
	 */
	public ArrayList<Size> getSize(String authToken,String photoId) throws YupooException {
		RESTResponse rest;
		ArrayList<Size> sizes = null;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getSizes");
		requestMap.put("api_key","YOUR_API_KEY");
		if( ( null != authToken ) && !authToken.equals("")) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("photo_id",photoId);
		
		try {
			 HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
		     HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
		     final int status_code = httpResponse.getStatusLine().getStatusCode();
		     if (HttpStatus.SC_OK != status_code ) {
		       	throw new YupooException(String.valueOf(status_code), httpResponse.getStatusLine().getReasonPhrase());
		     }
		     HttpEntity entity = httpResponse.getEntity();
		     DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		     DocumentBuilder builder = dbf.newDocumentBuilder();
		     builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
		     Document doc = builder.parse(entity.getContent());
		     rest = new RESTResponse();
		     rest.parse(doc);
			 if(!"ok".equals(rest.getStat())) {
				throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
			 }
			
			sizes = new ArrayList<Size>();
			NodeList nlist = rest.getBodyElement().getElementsByTagName("size");
			int n = nlist.getLength();
			for(int i = 0; i < n; i++) {
				if(nlist.item(i) instanceof Element) {
					Size size = new Size();
					Element sizeElement = (Element) nlist.item(i);
					size.setLabel(sizeElement.getAttribute("label"));
					size.setSource(sizeElement.getAttribute("source"));
					size.setUrl(sizeElement.getAttribute("url"));
					// Width and height go through Integer.parseInt, so an empty or non-numeric
					// value throws NumberFormatException, which escapes the catch blocks.
					size.setWidth(Integer.parseInt(sizeElement.getAttribute("width")));
					size.setHeight(Integer.parseInt(sizeElement.getAttribute("height")));
					sizes.add(size);
				}
			}
			// A reply with no size elements returns an empty list, not null.
			return sizes;
		} catch(ClientProtocolException e) {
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
	 * Lists the caller's photos that are in no album, filtered by optional upload and taken date
	 * ranges; each null bound is left out of the request, and pages and total are updated as in
	 * getContactsPhotos.
	 */
	public ArrayList<Photo> getNotInAlbum(String authToken,Calendar minUploadDate,Calendar maxUploadDate,Date minTakenDate,Date maxTakenDate,int perPage,int page)
	  throws YupooException {
		RESTResponse rest;
		ArrayList<Photo> photos = null;
		Map<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("method","yupoo.photos.getNotInAlbum");
		requestMap.put("api_key","YOUR_API_KEY");
		if( ( null != authToken ) && !"".equals(authToken)) {
			requestMap.put("auth_token", authToken);
		}
		requestMap.put("page",String.valueOf(page));
		// A perPage of 0 omits per_page, while page is always sent as given, even 0.
		if( perPage != 0 ) {
			requestMap.put("per_page",String.valueOf(perPage));
		}
		if(null != minUploadDate) {
			// Upload bounds are sent as whole seconds since the epoch; getTimeInMillis()/1000
			// truncates, e.g. 86400999 ms becomes "86400".
			requestMap.put("min_upload_date", String.valueOf(minUploadDate.getTimeInMillis()/1000));
		}
		if(null != maxUploadDate) {
			requestMap.put("max_upload_date", String.valueOf(maxUploadDate.getTimeInMillis()/1000));
		}
		// Taken bounds use a different encoding: text in the pattern yyyy-MM-dd HH:mm:ss, with a
		// 24-hour clock and the JVM's default time zone, made by a formatter local to this call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(null != minTakenDate) {
			requestMap.put("min_taken_date", sdf.format(minTakenDate));
		}
		if(null != maxTakenDate) {
			requestMap.put("max_taken_date", sdf.format(maxTakenDate));
		}
		try {
			 HttpGet httpget = new HttpGet("https://www.yupoo.com/api/rest/?" + ParameterUtil.getRequestStr("YOUR_API_SECRET", requestMap));
		     HttpResponse httpResponse = new DefaultHttpClient().execute(httpget);
		     StatusLine status = httpResponse.getStatusLine();
		     final int status_code = status.getStatusCode();
		     if (HttpStatus.SC_OK != status_code ) {
		            throw new YupooException(String.valueOf(status.getStatusCode()), status.getReasonPhrase());
		        }
		        HttpEntity entity = httpResponse.getEntity();
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = dbf.newDocumentBuilder();
		    builder.setEntityResolver(XMLUtilities.NO_EXTERNAL_ENTITIES);
		    Document doc = builder.parse(entity.getContent());
		    rest = new RESTResponse();
		    rest.parse(doc);
		    if(!"ok".equals(rest.getStat())) {
		      throw new YupooException(rest.getErrorCode(), rest.getErrorMessage());
		    }
				
			photos = new ArrayList<Photo>();
			Element result = XMLUtilities.getChild(rest.getBodyElement(), "result");
			// Like getContactsPhotos, this overwrites pages and total, so the getters reflect
			// whichever of the two methods parsed a result last.
			this.pages = Integer.parseInt(result.getAttribute("pages")); 
			this.total = Integer.parseInt(result.getAttribute("total")); 
				
			// Photo elements are collected from any depth under the body and converted with the
			// same flat attribute layout as in the other list methods.
			NodeList nList = rest.getBodyElement().getElementsByTagName("photo");
			int n = nList.getLength();
			for(int i = 0; i < n; i++) {
			  if(nList.item(i) instanceof Element) {
			    Photo photo = new Photo();
			    Element pElement = (Element) nList.item(i);
			    photo.setPhotoid(pElement.getAttribute("id")); 
						
				User owner = new User();
				owner.setUserID(pElement.getAttribute("owner")); 
				owner.setUserName(pElement.getAttribute("ownername")); 
				owner.setNickName(pElement.getAttribute("ownernick")); 
						
				photo.setTitle(pElement.getAttribute("title")); 
				photo.setBucket(pElement.getAttribute("bucket"));
				photo.setKey(pElement.getAttribute("key"));
				photo.setHost(pElement.getAttribute("host"));
				photo.setDir(pElement.getAttribute("dir"));
				photo.setFilename(pElement.getAttribute("filename"));
						
				photo.setOwner(owner);
				photos.add(photo);
			  }
			}
			// An empty result still returns an empty list; every failure path throws instead.
			return photos;
		} catch(ClientProtocolException e) {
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
