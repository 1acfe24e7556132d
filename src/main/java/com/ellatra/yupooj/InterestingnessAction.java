/*
 * Fetches one page of the site's interesting-photo list with a signed GET to the Yupoo REST
 * endpoint and turns each photo element of the reply into a Photo with an owner User. The query
 * string comes from ParameterUtil.getRequestStr over a parameter map. The reply must be HTTP 200
 * and carry stat "ok" according to RESTResponse, and only then are the result's pages and total
 * read into the fields that getPages and getTotals expose.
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

public class InterestingnessAction {

	/**
	 * Both values come from the latest getList and are 0 before the first call. pages is written
	 * before totals, so a failure parsing total leaves the two from different replies.
	 */
	private int pages;
	private int totals;

	public int getPages() {
		return pages;
	}

	public int getTotals() {
		return totals;
	}

	/**
	 * 返回有趣的照片发布最新内容。该方法的代表此站点最新和最有趣的照片。
	 * 
	 * @param authToken
	 *            the auth token
	 * @param page
	 *            the page
	 * @param perPage
	 *            the per page
	 * @return the list
	 * @throws YupooException
	 *             the yupoo exception
	 */
	public ArrayList<Photo> getList(String authToken, int page, int perPage)
			throws YupooException {
		// 组成签名所指定参数
		Map<String, String> paraMap = new HashMap<String, String>();
		paraMap.put("method", "yupoo.interestingness.getList");
		paraMap.put("api_key", "YOUR_API_KEY");
		// Without a non-empty token the request goes out anonymously, and the key is left out of
		// the map rather than sent empty.
		if (null != authToken && !authToken.equals("")) {
			paraMap.put("auth_token", authToken);
		}
		// No defaults are applied: page 1 and perPage 50 go out verbatim as "1" and "50".
		paraMap.put("page", String.valueOf(page));
		paraMap.put("per_page", String.valueOf(perPage));

		ArrayList<Photo> lPhoto = null;

		try {
			HttpGet get = new HttpGet("https://www.yupoo.com/api/rest/" + "?"
					+ ParameterUtil.getRequestStr("YOUR_SECRET_KEY",
							paraMap));

			DefaultHttpClient client = new DefaultHttpClient();

			HttpResponse response = client.execute(get);

			StatusLine status = response.getStatusLine();
			// A non-200 status ends the call with the status code as a decimal string, for example
			// "500", and the reason phrase.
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
					// External entities and DTDs the reply refers to resolve to empty content, so
					// the parser reads nothing beyond the response stream.
					return new InputSource(new StringReader(""));
				}
			});
			Document dom = builder.parse(entity.getContent());
			RESTResponse rps = new RESTResponse();
			rps.parse(dom);

			// Errors reported inside a 200 reply are caught here. A stat other than "ok", null
			// included, throws with the body's code and message.
			if (!("ok".equals(rps.getStat()))) {
				throw new YupooException(rps.getErrorCode(), rps
						.getErrorMessage());
			}

			lPhoto = new ArrayList<Photo>();

			Element result = XMLUtilities.getChild(rps.getBodyElement(),
					"result");
			// A missing pages or total attribute reads as "", which makes Integer.parseInt throw
			// NumberFormatException; that exception passes through the catches unchanged.
			this.pages = Integer.parseInt(result.getAttribute("pages"));
			this.totals = Integer.parseInt(result.getAttribute("total"));

			// Matches every photo descendant of the body in document order, and that order becomes
			// the list order.
			NodeList nPhoto = rps.getBodyElement().getElementsByTagName("photo");

			int nSize = nPhoto.getLength();

			for (int i = 0; i < nSize; i++) {
				if (!(nPhoto.item(i) instanceof Element)) {
					continue;
				} else {
					Photo photoEntity = new Photo();
					Element pElement = (Element) nPhoto.item(i);
					// Absent attributes yield "", so Photo and owner fields are empty strings
					// rather than null.
					photoEntity.setPhotoid(pElement.getAttribute("id"));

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
			// Every caught failure maps to code "-1" with only the cause's message.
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

		// Never null here, because every failure above throws instead of returning.
		return lPhoto;
	}
}
