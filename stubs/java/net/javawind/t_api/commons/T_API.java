/*
 * Stand-in for net.javawind.t_api.commons.T_API of the Tencent Weibo Java SDK (only what the app
 * uses): Tencent Weibo open API calls at http://open.t.qq.com, signed with the access token set on
 * the OAuth bean. Each returns the reply text (JSON with ret, msg, errcode, data).
 */
package net.javawind.t_api.commons;

import net.javawind.t_api.beans.OAuth;

import java.io.File;
import java.util.Map;

public class T_API {

	/** Posts a weibo with a picture (api/t/add_pic). */
	public String add_pic(OAuth oauth, String format, String content, String clientip, String picpath)
			throws Exception {
		Map<String, String> params = QHttp.oauthParams(oauth, true);
		params.put("format", format);
		params.put("content", content);
		params.put("clientip", clientip);
		return QHttp.multipart(QHttp.BASE + "api/t/add_pic", params, "pic", picpath == null ? null : new File(picpath));
	}

	/** The signed-in user (api/user/info): data.name is the account, data.nick the nickname. */
	public String user_info(OAuth oauth, String format) throws Exception {
		Map<String, String> params = QHttp.oauthParams(oauth, true);
		params.put("format", format);
		return QHttp.get(QHttp.BASE + "api/user/info", params);
	}
}
