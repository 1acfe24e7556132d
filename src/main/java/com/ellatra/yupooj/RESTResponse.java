/*
 * Reads the root of a parsed service reply into a status, and then either the first element under
 * the root as the body or an error code and message; the caller calls parse once and then reads
 * the getters.
 */
package com.ellatra.yupooj;

import com.ellatra.yupooj.utils.XMLUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 解析服务的回应：&lt;rsp stat="ok"&gt;BODY&lt;/rsp&gt; 或
 * &lt;rsp stat="fail"&gt;&lt;err code="..." msg="..."/&gt;&lt;/rsp&gt;
 */
public class RESTResponse
{
    private String stat;

    private String errorCode;

    private String errorMessage;

    private Element bodyElement;

    public void parse(Document document)
    {
        Element rsp = document.getDocumentElement();
        stat = rsp.getAttribute("stat");
        // On "ok" only the body is set, and the error fields stay null.
        if ("ok".equals(stat))
        {
            // 回应的主体是 <rsp> 中的第一个元素
            for (Node n = rsp.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n instanceof Element)
                {
                    // Text and whitespace nodes are skipped, so with no element child the body
                    // stays null.
                    bodyElement = (Element) n;
                    break;
                }
            }
            return;
        }
        Element err = XMLUtilities.getChild(rsp, "err");
        if (err != null)
        {
            errorCode = err.getAttribute("code");
            errorMessage = err.getAttribute("msg");
        }
        else
        {
            // A failed reply with no err child gets code -1 and a fixed message.
            errorCode = "-1";
            errorMessage = "无法识别的服务器回应";
        }
    }

    public String getStat()
    {
        return stat;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Element getBodyElement()
    {
        return bodyElement;
    }
}
