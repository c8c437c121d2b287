/*
 * Receives multipart uploads and stores each file as a Fileresources record through a
 * HibernateTemplate built from the mySessionFactory bean. init reads size and temp-directory
 * settings into static fields. It also seeds FileIdGenerator from the highest stored fileId, so
 * new ids continue after it. doPost checks the session user and create permission, and startUpload
 * splits form fields from files. putIntoDatabase then checks, reads and saves each file, either
 * replacing the record named by a fileId form field or creating one with a generated id. The
 * client gets JSON with per-file results under body, or an exception and exceptionCode.
 */
package ctd.servlet;

import ctd.accredit.User;
import ctd.accredit.UsersController;
import ctd.accredit.result.AuthorizeResult;
import ctd.util.resource.FileIdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class FileUploader extends HttpServlet implements Servlet {
	private static Log logger = LogFactory.getLog(FileUploader.class);
	private static WebApplicationContext wac;

	private static final long serialVersionUID = -8260076694457868118L;
	private static long fileUploadMaxSize;
	private static String tempDirectory;
	private static ServletFileUpload uploader;
	private static FileIdGenerator idgen = new FileIdGenerator();
	
	public void init(ServletConfig config) throws ServletException {
		
		wac = WebApplicationContextUtils.
		getRequiredWebApplicationContext(config.getServletContext());
		
		//init upload configure
		String limitSize = config.getInitParameter("fileUploadMaxSize");
		// A missing, unparsable or unit-less setting yields 0, which falls back to 5 MB (5242880
		// bytes).
		fileUploadMaxSize = getByteSizeFromString(limitSize);
		if(fileUploadMaxSize==0)
			fileUploadMaxSize = 1024*1024*5;
		
		String offsetTempPath = config.getInitParameter("tempDirectory");
		tempDirectory = config.getServletContext().getRealPath(offsetTempPath);
		
		DiskFileItemFactory fileItemFactory = new DiskFileItemFactory();
        fileItemFactory.setRepository(new File(tempDirectory));
        // Items up to 1 MB stay in memory; larger ones are buffered as files in tempDirectory.
        fileItemFactory.setSizeThreshold(1024*1024);
        uploader = new ServletFileUpload(fileItemFactory);
        // Applies per file. An oversized file makes parseRequest throw FileUploadException,
        // reported as 403 by startUpload.
        uploader.setFileSizeMax(fileUploadMaxSize);
        
        initIdGenerator();
        
		logger.info("Servlet init:[fileUploadMaxSize:"+fileUploadMaxSize+"]\r"
				+"[tempDirectory:"+tempDirectory+"]");
	}

	public void initIdGenerator(){
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);
		String hql ="select max(fileId) from Fileresources";
		try{
			List ls = ht.find(hql);
			// On an empty table max() yields null, so the unboxing cast throws. The catch only
			// logs, and FileIdGenerator.init is never called.
			int max = (Integer) ls.iterator().next();
			FileIdGenerator.init(max);
		}catch (Exception e) {
			logger.error("init IdGenerator falied:"+e.getMessage());
		}
	}

	public void doPost(HttpServletRequest request,HttpServletResponse response) {
		// Non-multipart requests return with no body and the default status.
		if(!ServletFileUpload.isMultipartContent(request))
			return;
		
		User user = this.getUser(request);
		
		JSONObject jsonRes = new JSONObject();
		int code = 200;
		String msg=null;
		if(user==null) {
			logger.fatal("user not logon");
			code = 401;
			msg= "UserNotLogon";
		}else{
			// Position 2 of the storage authorization value grants creating records.
			if(authorizeUser(user,2))
				jsonRes = startUpload(request,user.getId());
			else {
				code = 402;
				msg= "AuthorizeFalied";
			}
		}
		// msg is only set by the two refusals; upload results keep their own exception fields.
		if(msg!=null)
			try {
				jsonRes.put("exception",msg);
				jsonRes.put("exceptionCode",code);
			} catch (JSONException e) {}
		
		try {
			response.setHeader("content-Type", "text/html;charset=utf-8");
			// The JSON is sent as text/html, and writeToStream flushes without closing the stream.
			this.writeToStream(response.getOutputStream(), jsonRes.toString());
		} catch (IOException e) {
			logger.fatal("write to response fatal:"+e.getMessage());
		}
	}

	private JSONObject startUpload(HttpServletRequest request,String uid) {
		JSONObject jsonRes = new JSONObject();
		try {
			List items = uploader.parseRequest(request);
			Iterator itr = items.iterator();
			List<FileItem> files=new ArrayList<FileItem>();
			HashMap<String, String> r = new HashMap<String,String>();
			
			while (itr.hasNext()) {
			   FileItem item = (FileItem) itr.next();
			   // All parts are read before any file is stored, so folderId and fileId apply to
			   // every file whatever their order in the form.
			   if (item.isFormField()) { 
			      r.put(item.getFieldName(),item.getString());
			   }else {
			      files.add(item);
			   }
			}
			// Put after the form fields, so a field named "owner" is always replaced by the
			// session user's id.
			r.put("owner", uid);
			try {
				jsonRes.put("body", putIntoDatabase(r,files));
			} catch (JSONException e) {
				logger.fatal("build putIntoDatabase json exception:"+e.getMessage());
			}
		}catch(FileUploadException e){
			try {
				jsonRes.put("exceptionCode", 403);
				jsonRes.put("exception", e.getMessage());
			} catch (JSONException e1) {}
			logger.fatal("File upload exception:"+e.getMessage());
		}
		return jsonRes;
	}
	private JSONArray putIntoDatabase(HashMap<String,String> r,List<FileItem> files) throws JSONException {
		SessionFactory sf = (SessionFactory) wac.getBean("mySessionFactory");
		HibernateTemplate ht = new HibernateTemplate(sf);
		JSONArray jsonMessage = new JSONArray();
		Iterator<FileItem> itr = files.iterator();
		while(itr.hasNext()){
			FileItem file = itr.next();
			long fileSize = file.getSize();
			String fullFileName = file.getName();
			JSONObject jsonDesc = new JSONObject(); 
			// The descriptor is added before any check, so every file, even a rejected one, gets
			// an entry in the returned array.
			jsonMessage.put(jsonDesc);
			
			String fileName=getFileName(fullFileName);
			jsonDesc.put("fileName",fileName);
			jsonDesc.put("filesize",fileSize);
			// Empty files (for example an empty file input) get code 401 and no record.
			if (fileSize == 0){
				jsonDesc.put("exception", "file size zero");
				jsonDesc.put("exceptionCode",401);
				logger.fatal("upload file size zero:"+fileName);
				continue;
			}
			if(!this.allowFileType(fileName)) {
				jsonDesc.put("exception", "not support file type");
				jsonDesc.put("exceptionCode",402);
				logger.fatal("unallowed file type:"+fileName);
				continue;
			}
			HashMap<String, Object> rec = new HashMap<String,Object>();
			rec.put("contentType",file.getContentType());
			rec.put("fileName", fileName);
			// The client-supplied name is stored unmodified, while fileName keeps only its last
			// backslash-separated part.
			rec.put("localFileName", fullFileName);
			rec.put("length", file.getSize());
			rec.put("folderId", r.get("folderId"));
			rec.put("owner", r.get("owner"));
		
			InputStream is=null;
			try {
				is = file.getInputStream();
				byte buf[] = new byte[is.available()];
				is.read(buf);
				rec.put("content", buf);
			} catch (IOException e) {
				jsonDesc.put("exception", e.getMessage());
				jsonDesc.put("exceptionCode",501);
				logger.fatal("request stream io exception:"
																+e.getMessage());
				// A read failure stops the loop, so later files get no entry. The finally block
				// still closes the stream and deletes this file's temporary item.
				return jsonMessage;
			}finally{
				if(is!=null){
					try{
						is.close();
					}catch(IOException e){
						logger.fatal("upload file io close exception:"
																+e.getMessage());
					}
				}
				file.delete();
			}
			rec.put("uploadTime", new Date());

			String id=r.get("fileId");
			// A non-empty fileId means replace that record. This needs permission position 1 for
			// the owner, and a non-numeric id throws NumberFormatException, which no catch here
			// handles.
			if(id!=null && id.length()>0) {
				if(!authorizeUser(UsersController.getUser(r.get("owner")),1)) {
					jsonDesc.put("exception", "AuthorizeFalied");
					jsonDesc.put("exceptionCode",402);
					continue;
				}
				rec.put("fileId",Integer.parseInt(id));
				try{
					ht.saveOrUpdate("Fileresources", rec);
				}catch(Exception e){
					jsonDesc.put("exception", e.getMessage());
					jsonDesc.put("exceptionCode",502);
				}
				// The id is reported even when saving failed; the 502 or 503 fields mark the
				// failure.
				jsonDesc.put("fileId",Integer.parseInt(id));
			}else{
				int fileId=FileIdGenerator.generateId();
				rec.put("fileId",fileId);
				try {
					ht.save("Fileresources", rec);
				} catch (Exception e) {
					jsonDesc.put("exception", e.getMessage());
					jsonDesc.put("exceptionCode",503);
				}
				jsonDesc.put("fileId",fileId);
			}
			
		}
		return jsonMessage;
	}

	//return unit in byte
	private long getByteSizeFromString(String s){
		// Only the first digits-plus-unit match counts: "10m" gives 10485760, "512k" gives 524288,
		// "1.5m" matches "5m" and gives 5242880, and "100" with no unit gives 0.
		long size=0;
		if(s==null)
			return size;
		String unit="m";
		Pattern p= Pattern.compile("(\\d+)([mMkK])");
		Matcher  m=p.matcher(s);
		if(!m.find())
			return size;
		if( m.groupCount()==2){
			size=Long.parseLong(m.group(1));
			unit=m.group(2).toLowerCase();
			if(unit.equals("m"))
				size *=1024*1024;
			if(unit.equals("k"))
				size *=1024;	
		}
		return size;
	}
	
	private String getFileName(String fullName){
		// Client paths from some browsers include a backslash-separated directory, so
		// "C:\docs\a.txt" becomes "a.txt". Forward slashes are kept.
		String[] s = fullName.split("\\\\");
		return s[s.length-1];
	}
	public boolean allowFileType(String name){
		return true;
	}
	public void writeToStream(OutputStream outs,String json) throws IOException {
		OutputStreamWriter out = new OutputStreamWriter(outs, "utf-8");
		out.write(json);
		out.flush();
	}
	/**
	 * Uploads are Fileresources records: op is the acValue position, 2 to create, 1 to replace.
	 */
	private boolean authorizeUser(User user,int op){
		AuthorizeResult result = user.authorize("storage", "Fileresources");
		// Reads one character of the authorization value by index, so "0110" allows op 1 and op 2
		// but not 0 or 3. The value must have at least op+1 characters.
		return result != null && result.getAuthorizeValue().charAt(op) == '1';
	}
	private User getUser(HttpServletRequest request){
		String id=(String)request.getSession().getAttribute("uid");
		if(id==null) return null;
		return UsersController.getUser(id);
	}
}
