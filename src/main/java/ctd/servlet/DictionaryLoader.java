/*
 * Serves dictionary entries as JSON over GET and POST. The dictionary id comes from the last path
 * segment of the URI. Filters come from the query string, and a POST also takes query, start and
 * limit from request parameters. Dictionaries.getDic and Dictionary.getSlice supply the items,
 * which writeToResponse sends as UTF-8 text/javascript. A missing id ends the request with no
 * status set, an unknown dictionary gives 404, and a null slice gives 500.
 */
package ctd.servlet;

import ctd.util.dictionary.Dictionaries;
import ctd.util.dictionary.Dictionary;
import ctd.util.dictionary.DictionaryItem;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class DictionaryLoader extends HttpServlet implements Servlet {
	private static Log logger = LogFactory.getLog(DictionaryLoader.class);
	private static WebApplicationContext wac;

	private static final long serialVersionUID = -8260076694457868118L;

	public void init(ServletConfig config) throws ServletException {
		wac = WebApplicationContextUtils.
		getRequiredWebApplicationContext(config.getServletContext());
		logger.info("Servlet init");
	}
	/**
	 * Takes the text after the last '/' and cuts it at the first '.', so "/app/dic/gender.dic"
	 * gives "gender" and "/a/b.c.d" gives "b". A trailing slash or a URL with no '/' gives "",
	 * which doDicService treats as missing.
	 */
	private String getDicId(String url){
		int p=url.lastIndexOf("/");
		String id="";
		if(p>-1 && p<url.length()) {
			id=url.substring(p+1);
		}
		p=id.indexOf(".");
		if(p>-1) {
			id=id.substring(0,p);
		}
		return id;
	}
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doDicService(request, response);
	}

	public void doPost(HttpServletRequest request,HttpServletResponse response) {
		doDicService(request, response);
	}
	
	private void doDicService(HttpServletRequest request,HttpServletResponse response){
		String id=getDicId(request.getRequestURI());
		// Returns without setting a status or body, so the client gets the container's default
		// empty response.
		if(id.length()==0){
			logger.error("Request Url's arg [dic id] missing");
			return;
		}
		HashMap<String,String> query = parseQueryString(request.getQueryString());
		String parentKey=query.get("parentKey");
		// parseQueryString always supplies sliceType, defaulting to SLICE_ALL_LEAF, so the lookup
		// is never null. A non-numeric value throws NumberFormatException out of the handler.
		int sliceType=Integer.parseInt(query.get("sliceType"));
		
		String queryText=null;
		int start=0,limit=0;
		// On GET, start and limit stay 0 and only the query string is consulted. On POST,
		// getParameter may read the form body as well as the URL.
		if(request.getMethod().toLowerCase().equals("post")){
			queryText=request.getParameter("query");
			String s=request.getParameter("start");
			String l=request.getParameter("limit");
			start= (s==null) ? 0 : Integer.parseInt(s);
			limit= (l==null) ? 0 : Integer.parseInt(l);
		}else{
			queryText=query.get("query");
		}
		Dictionary dic = Dictionaries.getDic(id);
		if(dic==null){
			logger.error("dic["+id+"] not found");
			response.setStatus(404);
			return;
		}
		JSONObject json = new JSONObject();
		JSONArray jsonItems = new JSONArray();
		try {
			json.put("id", id);
			json.put("parentKey",parentKey);
			json.put("sliceType",sliceType);
			json.put("queryText",queryText);
			json.put("result",20);
			json.put("items",jsonItems);
		} catch (JSONException e) {}
		
		// Items are only fetched after the envelope is built. A null list aborts with 500, while
		// an empty list is still sent with an empty items array.
		List<DictionaryItem> ls = dic.getSlice(parentKey, sliceType, queryText, start, limit);
		if(ls==null){
			logger.error("dic["+id+"] no items or load failed");
			response.setStatus(500);
			return;
		}
		Iterator<DictionaryItem> i = ls.iterator();
		// jsonItems was already placed in json, so filling it here fills the response.
		while(i.hasNext()){
			DictionaryItem it = i.next();
			jsonItems.put(it.json());
		}

		try {
			writeToResponse(response,json);
		} catch (IOException e) {
			logger.error("writeToResponse IO Exception:"+e.getMessage());
		}
	}
	/**
	 * Fills defaults, then overwrites them from key=value pairs split on '&' and '='. For
	 * "parentKey=01&sliceType=3&query=", the result is parentKey "01", sliceType "3" and query
	 * null, because "query=" splits to one element and is skipped. Pairs with more than one '='
	 * are dropped too. Keys stay undecoded, and a repeated key keeps its last value.
	 */
	public HashMap<String,String> parseQueryString(String q){
		HashMap<String,String> query = new HashMap<String,String>();
		query.put("parentKey",null);
		query.put("query",null);
		query.put("sliceType",String.valueOf(Dictionary.SLICE_ALL_LEAF));
		if(q!=null) {
			int p=q.indexOf("&");
			if(p>-1){
				String[] qus = q.split("&");
				int size = qus.length;
				for(int i=0;i<size;i++){
					String[] kv = qus[i].split("=");
					if(kv.length==2)
						query.put(kv[0], decode(kv[1]));
				}
			}else{
				String[] kv = q.split("=");
				if(kv.length==2)
					query.put(kv[0], decode(kv[1]));
			}
		}
		return query;
	}
	/**
	 * URL-decodes as UTF-8, so '+' becomes a space and "%20" a space. If the charset were
	 * unsupported, the raw text is returned.
	 */
	private String decode(String value){
		try {
			return URLDecoder.decode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	/**
	 * Closing the writer also closes the response stream, so nothing can be written after this
	 * call.
	 */
	public void writeToResponse(HttpServletResponse response,JSONObject json) throws IOException {
		response.addHeader("content-type", "text/javascript");
		OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "utf-8");
		out.write(json.toString());
		out.flush();
		out.close();
	}

}
