/*
 * Single JSON entry point that routes a POSTed body to the Spring bean named by its serviceId.
 * doPost accepts only application/json, reads the body with parseRequest, and checks the session
 * user and their "service" authorization. dispatch then looks up the bean and lets Service.execute
 * fill the response object. Outcome codes go into the body under Service.RES_CODE and RES_MESSAGE
 * and into the x-response-code and x-response-msg headers. init must run first, since dispatch and
 * createContext read the static wac.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.accredit.result.AuthorizeResult;
import ctd.core.service.Service;
import ctd.util.context.Context;
import ctd.util.context.UserContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class Dispatcher extends HttpServlet  {
	private static Log logger = LogFactory.getLog(Dispatcher.class);
	private static final long serialVersionUID = -8260076694457868119L;
	private static WebApplicationContext wac;
	
	public  void init(ServletConfig config) throws ServletException {
		wac = WebApplicationContextUtils.
				getRequiredWebApplicationContext(config.getServletContext());
		logger.info("inited...");
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		String contentType = request.getContentType();
		// Only a substring check, so "application/json;charset=utf-8" is accepted. Anything else
		// gets 501 headers and no body.
		if(contentType==null || contentType.indexOf("application/json")==-1){
			setResponseHeader(response,501,"UnknowRequest");
			return;
		}
		String msg="Success";
		int code=200;
		try{
			JSONObject jsonReq = parseRequest(request);
			JSONObject jsonRes=new JSONObject();
			String serviceId="";
		
			// With no serviceId, jsonRes stays empty; only the headers carry 401.
			if(!jsonReq.has("serviceId")){
				code=401; msg="MissingServiceId";
			}else{
				serviceId = jsonReq.getString("serviceId");
				jsonRes.put("serviceId",serviceId);
				jsonRes.put(Service.RES_CODE, code);
				jsonRes.put(Service.RES_MESSAGE, msg);
				
				// A session uid resolved through UsersController means logged on. The "logon"
				// service is the only one dispatched without a user.
				User user= this.getUser(request);
				if(user!=null){
					AuthorizeResult r = user.authorize("service",serviceId);
					if(r!=null && r.getResult()==AuthorizeResult.YES){
						// The session user is exposed to the service as the nested "user" context.
						Context ctx = createContext(request);
						Context userCtx = new UserContext(user);
						ctx.putCtx("user",userCtx);
						dispatch(jsonReq,jsonRes,ctx);
					}else{
						code=402; msg="AuthorizeFailed";
						jsonRes.put(Service.RES_CODE, code);
						jsonRes.put(Service.RES_MESSAGE, msg);
					}
				}else{
					if(serviceId.equals("logon")){
						Context ctx = createContext(request);
						dispatch(jsonReq,jsonRes,ctx);
					}else{
						code=403; msg="NotLogon";
						jsonRes.put(Service.RES_CODE, code);
						jsonRes.put(Service.RES_MESSAGE, msg);
					}
				}
			}
			
			// headers set once the body is written are lost
			setResponseHeader(response,code,msg);
			writeToResponse(response,jsonRes);
			
		}catch(UnsupportedEncodingException e){
			 msg="UnsupportedEncodingException:"+e.getMessage();
			 code=501;
		}catch(IOException e){
			msg="IOException:"+e.getMessage();
			code=502;
		}catch(JSONException e){
			msg="JSONException:"+e.getMessage();
			code=503;
		}
		// Codes above 400 are logged, which includes the 401–403 refusals and the 501–503
		// exceptions.
		if(code>400)
			logger.error(msg);
		// On success this repeats the earlier call. It lets the catch blocks' 501–503 codes reach
		// the client when the failure came before the body was written.
		setResponseHeader(response,code,msg);
	}
	/**
	 * The serviceId is used directly as a Spring bean name, and the bean must implement Service.
	 * If lookup, cast or execute's JSON handling fails, only the body gets 404 or 405; doPost's
	 * header code stays as computed there.
	 */
	private void dispatch(JSONObject jsonReq,JSONObject jsonRes,Context ctx) throws JSONException {
		Service sv=null;
		String msg="";
		int code=200;
		try {
			sv = (Service)wac.getBean(jsonReq.getString("serviceId"));
			sv.execute(jsonReq,jsonRes,ctx);
			return;
		} catch (BeansException e) {
			code=404; msg="LookupServiceBeanFailed";
		} catch (ClassCastException e) {
			code=404; msg="ServiceCastFailed";
		} catch (JSONException e) {
			code=405; msg="ParseMessageFailed:"+e.getMessage();
		}
		
		jsonRes.put(Service.RES_CODE, code);
		jsonRes.put(Service.RES_MESSAGE, msg);
		
	}
	/**
	 * setHeader replaces any earlier value, so the last call before the response is committed
	 * wins.
	 */
	private void setResponseHeader(HttpServletResponse response,int code,String msg){
		response.setHeader("x-response-code", String.valueOf(code));
		response.setHeader("x-response-msg", msg);
	}
	private User getUser(HttpServletRequest request){
		String id=(String)request.getSession().getAttribute("uid");
		if(id==null) return null;
		return UsersController.getUser(id);
	}
	/**
	 * getSession() creates a session if none exists, so every dispatched call has one.
	 */
	private Context createContext(HttpServletRequest request){
		Context ctx = new Context();
		ctx.put(Context.APP_CONTEXT, wac);
		ctx.put(Context.WEB_SESSION, request.getSession());
		return ctx;
	}
	private JSONObject parseRequest(HttpServletRequest request) throws UnsupportedEncodingException, IOException, JSONException {
		InputStream ins = request.getInputStream();
		InputStreamReader insr = new InputStreamReader(ins, "utf-8");
		// -1 when the length is not sent, as with chunked transfer: then read to the end
		int size = request.getContentLength();
		if(size<0) size = Integer.MAX_VALUE;
		StringBuilder body = new StringBuilder();
		char buf[] = new char[4096];
		// a single read may return only part of the body
		while(body.length()<size){
			// Content length counts bytes while body.length() counts chars. With multi-byte UTF-8
			// the loop therefore stops on end of stream (n == -1) rather than on the size check.
			int n = insr.read(buf, 0, Math.min(buf.length, size-body.length()));
			if(n==-1) break;
			body.append(buf, 0, n);
		}
		// A blank or non-JSON body throws JSONException, which doPost turns into code 503.
		return new JSONObject(body.toString());
	}
	public void writeToResponse(HttpServletResponse response,JSONObject json) throws IOException {
		response.addHeader("content-type", "text/javascript");
		OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "utf-8");
		out.write(json.toString());
		out.flush();
		out.close();
	}
	
}
