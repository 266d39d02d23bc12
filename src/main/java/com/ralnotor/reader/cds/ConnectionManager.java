/*
 * Fetches update resources over HTTP for the CDS package and reports failures through the public
 * errorCode and errorString fields. Each request first passes through getModificationDate(url,
 * method). That method adds an If-Modified-Since header chosen from the bundled JSON times and the
 * settings database. The request then goes through getResponse on one static HttpClient shared by
 * all instances until clean() shuts it down. get runs its GET on a worker thread and polls the
 * shared ConnectionInfo, so cancelUpdate or a failed write in saveFile or saveFullFile ends the
 * wait; HEAD-based helpers check for updates, sizes and the server Date header.
 */
package com.ralnotor.reader.cds;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.ralnotor.reader.mediators.DebugMediator;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 *  This class is responsible for connecting to external server
 */
public class ConnectionManager {
    /**
     * Type of used connection.
     */
    private int connectionType;
    
    /**
     * Logging tag.
     */
    private static final String TAG = "ResourceList";
    
    /**
     * Opened under its own lock for each conditional request, to read stored last_modified values.
     */
    private final CDSSettingsOpenHelper settingsHelper;
    /**
     * Maps a URL without its query string to a time in seconds. It may be null, in which case only
     * the database decides If-Modified-Since.
     */
    private final JSONObject json;
    
    /**
     * Milliseconds, used as both the connect timeout and the socket read timeout, so a server that
     * stays silent for 2 s fails the request.
     */
    private final int TIMEOUT=2000;
    
    /**
     * Connection information. Describes state of connection and files.
     */
    final ConnectionInfo info = new ConnectionInfo(); 
    
    /**
     * Error message in case of error.
     */
    public String errorString;
    
    /**
     * Error code in case of error.
     */
    public int errorCode;
    
    /**
     * Creates a connection manager and the shared HTTP client if it does not exist yet.
     * @param settingsHelper Helper for the CDS settings database.
     * @param json Bundled modification times of resources.
     */
    ConnectionManager(CDSSettingsOpenHelper settingsHelper, JSONObject json) {
        this.settingsHelper = settingsHelper;
        this.json = json;
        
        // Turns off HTTP keep-alive through a JVM system property, which affects the whole process
        // and not just this instance.
        System.setProperty("http.keepAlive", "false");
        final HttpParams params = new BasicHttpParams();
        // The pool may hold up to 100 connections in total across the threads sharing the client.
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        
        // Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme on port 80 is registered with this client.
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        
        // The client is static, so only the first instance after startup or after clean() builds
        // it. Later instances reuse it with its original parameters, and the manager built above
        // is then not used.
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(cm, params);
        }
    }
    
    /**
     * Sets flag "canceled" which interrupts current download. 
     */
    public void cancelUpdate(){
        // Locking info makes the flag visible to the polling loop in get, which throws on its next
        // pass, within about 100 ms.
        synchronized (info) {
            info.canceled = true;
        }
    }
    
    /**
     * Retrieves data from specified URL.
     * @param url	url
     * @param tmpDir	directory where temp file will be stored
     * @param progressDialog Progress Dialog from caller
     * @throws IOException 
     */
    public synchronized String get(final String url, final String tmpDir, final ProgressDialog progressDialog) throws IOException {
        // Initialize current information about connection
        synchronized (info) {
            // A cancel, write error or break of an earlier call does not carry over to this one.
            info.finished = false;
            info.error = false;
            info.canceled = false;
            info.breakConnection = false;
            info.fileCounter = 0;
        }
        
        // Filled by the worker thread and read by the caller only after info.finished has been
        // seen under the lock.
        final StringBuilder resultBuffer = new StringBuilder();
        
        // Download file in different thread
        RALNOTORLogger.d(TAG, "Creating thread for "+url);
        // .pdb URLs take a separate path: an empty file named after the last path segment is
        // created in tmpDir, and result starts as "200".
        final boolean isPdb = url.endsWith(".pdb");
        // Captured on the caller's thread so that the worker can post progress updates to the UI
        // thread.
        final Handler handler = Manager.getInstance().getContext().handler;
        Thread t = new Thread(){
            public void run(){
                HttpResponse response;
                try {
                	String result = null;
                    // Create a local HTTP context
                    BasicHttpContext localContext = new BasicHttpContext();

                    // Set HTTP GET method
                    HttpGet method = new HttpGet(url);
                    // Adds If-Modified-Since when a bundled or stored time is known for this URL.
                    getModificationDate(url, method);
                    response = getResponse(method, localContext);
                    
                    if (isPdb) {
                        // With a null buffer, saveFullFile creates tmpDir plus the last segment as
                        // an empty file; for example ".../books/a.pdb" gives tmpDir + "a.pdb". A
                        // write failure sets info.canceled and reaches the catch below through the
                        // rethrown IOException.
                        saveFullFile(url.substring(url.lastIndexOf("/")+1), tmpDir, null, 0);
                        result = "200";
                    }
                    
                    StatusLine status = response.getStatusLine();
                    int responseCode = status.getStatusCode();
                    // 204 and 304 mean "not changed" and leave result as it is. For a non-.pdb URL
                    // result is still null, and nothing is appended.
                    if (responseCode != 200) {
                        if (responseCode != 204 && responseCode != 304) {
                            errorCode = -3;
                            // Releases the pooled connection, whose response is not read.
                            method.abort();
                            throw new IOException("CDS server problem.");
                        }
                    }
                    else {
                    	// Read the content and check if this is an IPMI file
                    	HttpEntity entity=response.getEntity();
                        if (entity != null){                          
                        
                            final InputStream ins = entity.getContent();
                            // Reads the whole body into memory in 5000-byte chunks; the output
                            // buffer grows beyond its initial 20000 bytes as needed.
                            byte[] buf = new byte[5000];
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(20000);
                            int i=-1;
                            while((i=ins.read(buf))>-1){
                                baos.write(buf, 0, i);
                            }
                            
                            buf = baos.toByteArray();
                            // Bodies shorter than four bytes count as failures because the check
                            // below reads four bytes.
                            if (buf.length < 4){
                                throw new IOException("CDS Server returned insufficient resource.");
                            } 
                            
                            // A body that starts with these four bytes sets breakConnection and
                            // aborts the request. Because of that flag, the final check in get
                            // throws, so the "IPMI" marker never reaches the caller.
                            if (buf[0]==0x49 && buf[1]==0x50 && buf[2]==0x4D &&
                                    buf[3]==0x49){
                                info.breakConnection=true;
                                method.abort();
                                result="IPMI";
                            } else {
                                // Decodes with the platform default charset.
                                result = new String(buf);
                            }
                        } else {
                            throw new IOException("No content with 200 response.");
                        }
                        
                    }           
                  
                    if (result != null) {
                        resultBuffer.append(result);
                    }
                } catch (Exception e) {
                    // Any failure ends here, including the IOExceptions thrown above. Setting
                    // error makes the polling loop or the final check throw.
                    errorCode = -3;
                    errorString = e.toString();
                    synchronized (info) {
                        info.error = true;
                    }                    
                }    
                
                // finished is set even after an error, so the caller's wait ends either way.
                synchronized (info) {
                    info.finished = true;  
                    // For a .pdb download, one file counts as handled. The progress bar advances
                    // only when isValid is false, that is, after an error or a break.
                    if (isPdb){
                        info.fileCounter = 1;
                        if (!info.isValid()){
                            if (progressDialog != null){
                                handler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.incrementProgressBy(1);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        RALNOTORLogger.d(TAG, "Set Thread priority.");
        t.setPriority(Thread.MAX_PRIORITY);
        RALNOTORLogger.d(TAG, "Starting thread.");
        t.start();
        Thread.yield();
        
        // Wait for the download thread to finish
        try{
            // Polls every 100 ms instead of joining, so a cancel or error seen here ends the wait
            // before the worker finishes. The worker is interrupted but not waited for.
            while (true){                            
                synchronized (info) {
                    if (info.finished){
                        break;
                    }
                    if (info.error || info.canceled){
                        info.breakConnection=true;
                        try{
                            t.interrupt();
                        } catch (Exception e) {
                            
                        }
                        throw new IOException("Problem with thread");
                    }
                }
                Thread.sleep(100);
            }
        } catch (InterruptedException ie){
            // An interrupt of the caller ends the wait early. The flags below then decide whether
            // to throw, and resultBuffer may still be empty.
            ie.printStackTrace();
        }
        
        // Check if it is completed
        synchronized (info) {
            // breakConnection is included, so the IPMI case and a loop exit after a cancel also
            // end in IOException.
            if (info.error || info.canceled || info.breakConnection) {
                throw new IOException("Problem downloading resources.");    
            }
        }
        
        // An empty buffer becomes null. A non-.pdb URL answered with 204 or 304 therefore returns
        // null, while a .pdb URL returns "200" on 204/304 or the body on 200.
        return resultBuffer.length()==0? null : resultBuffer.toString();
    }
    
    /**
     * Saves a part of a *.pdb file under a numbered name. 
     * @param fileName
     * @param tmpDir
     * @param pdbBuffer
     * @param count
     * @param counter
     * @throws IOException
     */
    final void saveFile(String fileName, String tmpDir, 
            byte[] pdbBuffer, int count, int counter) throws IOException {
        File pdb=null;
        FileOutputStream outStream=null;
                
        // Change name to adjust to Palm OS rules.
        fileName=fileName.toLowerCase().replace("-", "_");
        
        try{
            // For example, "My-Book" with counter 3 becomes "my_book_3.pdb". tmpDir is
            // concatenated directly, so it must end with a separator.
            fileName=fileName+"_"+counter+".pdb";
            RALNOTORLogger.d(TAG, "Creating file "+fileName);
            String pdbfile=tmpDir+fileName;
            pdb=new File(pdbfile); 
            // Replaces any existing file with that name.
            if (pdb.exists()){
                pdb.delete();
                pdb=new File(pdbfile);
            }
                    
            pdb.createNewFile();
            RALNOTORLogger.d(TAG, "File created. Saving");
            outStream = new FileOutputStream(pdb);
            // Writes only the first count bytes of pdbBuffer.
            outStream.write(pdbBuffer, 0, count);
            RALNOTORLogger.d(TAG, "File saved. Closing.");
            outStream.close();
        } catch (IOException ioe){
            RALNOTORLogger.e("CDS", ioe.toString(), ioe);
            errorString=ioe.toString();
            errorCode=-6;
            // errorCode -6 marks a file write failure. Setting canceled also makes a get call that
            // is still waiting throw.
            synchronized (info) {
                info.canceled=true;  
            }                    
            throw ioe;
        } finally {
            // Closing again after a successful close has no effect; this covers the path where
            // write threw.
            if (outStream != null) {
                try {
                    outStream.close();    
                } catch (IOException e) {
                }
                
            }
        }       
    }
    
    /**
     * Creates tmpDir + fileName without the lowercasing and numbering done by saveFile, and
     * deletes any earlier file of that name first. Content is written only for a non-null buffer
     * with count > 0; otherwise the file stays empty. On IOException it sets errorCode -6 and
     * info.canceled, then rethrows.
     */
    final void saveFullFile(String fileName, String tmpDir, 
            byte[] pdbBuffer, int count) throws IOException {
        File bigPdb=null;
        FileOutputStream outStream=null;
            
        try{
            RALNOTORLogger.d(TAG, "Full file "+fileName);
            String pdbfile=tmpDir+fileName;
            bigPdb=new File(pdbfile);                     
            if (bigPdb.exists()){
                bigPdb.delete();                
            }
              
            bigPdb.createNewFile();
          
            RALNOTORLogger.d(TAG, "File created. Saving");
          
            // Content is written only when there is any
            if (pdbBuffer != null && count > 0) {                             
                outStream = new FileOutputStream(bigPdb);
                outStream.write(pdbBuffer, 0, count);                
                RALNOTORLogger.d(TAG, "File saved. Closing.");
                outStream.close();  
            }                                
        } catch (IOException ioe){
            RALNOTORLogger.d(TAG, "saveFullFile exception:"+ioe.toString());
            errorString=ioe.toString();
            errorCode=-6;
            synchronized (info) {
                info.canceled=true;  
            }                       
            throw ioe;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();    
                } catch (IOException e) {
                }
                
            }
        }
    }
    
    
    /**
     * Sends a conditional HEAD. A 200 means the server answered with content newer than the
     * If-Modified-Since time and returns true; 204 and 304 return false; any other code sets
     * errorCode -4 and throws. Without a known time no header is sent, so any 200 counts as an
     * update.
     */
    public boolean isUpdateAvailable(String url) throws IOException {
        boolean ret = false;
        HttpHead method = null;
        try {
            RALNOTORLogger.d(TAG, "Checking "+url);
            // Create a local HTTP context
            BasicHttpContext localContext = new BasicHttpContext();

            // Set HTTP HEAD method
            method = new HttpHead(url);
            method.addHeader("Accept-Encoding", "gzip");
            getModificationDate(url, method);
            HttpResponse response = getResponse(method, localContext);
            int code = response.getStatusLine().getStatusCode();
            
            String lm = getHeader(response, "Last-Modified");
            String d = getHeader(response, "Date");
            RALNOTORLogger.d(TAG, "Response code is "+code+" lm=["+lm+"] d=["+d+"]");
            
            
            if(code==200) {
                ret=true;
            } else if (code != 304 && code != 204){
                errorCode = -4;
                throw new IOException("CDS server problem.");
            }
        } finally {
            if (method != null) {
                // Aborting releases the pooled connection on every exit, since a HEAD response has
                // no body to consume.
                method.abort();    
            }
        }
        return ret;
    }

    /**
     * Downloads a body as a String with a conditional GET. A 304 is accepted like a 200, but if it
     * has no entity the result is null. Any other code is reported to DebugMediator with the URL
     * and code, sets errorCode -4 and throws.
     */
    private String getResource(String url) throws IOException {
        HttpGet method = null;
        InputStream ins = null;
        String result = null;
        try {
            RALNOTORLogger.d(TAG, "Getting resources list"+"from: "+url);
            // Create a local HTTP context
            BasicHttpContext localContext = new BasicHttpContext();

            // Set HTTP GET method
            method = new HttpGet(url);
            getModificationDate(url, method);
            HttpResponse response = getResponse(method, localContext);
            int code = response.getStatusLine().getStatusCode();
            
            String lm = getHeader(response, "Last-Modified");
            String d = getHeader(response, "Date");
            RALNOTORLogger.d(TAG, "Response code for resources: "+code+" lm=["+lm+"] d=["+d+"]");
            
            if(code==200 || code==304) {
                // GET RESOURCE CONTENT 
                HttpEntity entity=response.getEntity();
                if (entity != null){                          
                
                    ins = entity.getContent();
                    byte[] buf = new byte[5000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(20000);
                    int i=-1;
                    while((i=ins.read(buf))>-1){
                        baos.write(buf, 0, i);
                    }
                    
                    buf = baos.toByteArray();
                    result = new String(buf);
                }
            } else {
                DebugMediator.getInstance().addWSError(url, Integer.toString(code));
                errorCode = -4;
                throw new IOException("CDS server problem.");
            }
        } finally {
            if (ins != null) {
                try {
                    ins.close();    
                } catch (IOException e) {
                }
                
            }
            
            if (method != null) {
                method.abort();    
            }
        }
        
        return result;
    }
    
    public JSONObject getResourceJSON(String url) throws Exception {       
       // Parses the text returned by getResource; parse errors and IO errors both propagate to the
       // caller.
       return new JSONObject(getResource(url));        
    }
    
    /**
     * Returns Content-Length from a conditional HEAD. A 200 with the header gives its value, a 200
     * without it or a 304 gives 0, and any other code throws. errorCode is set to -3 on every
     * exit, including success.
     */
    public int getResourceSize(String url) throws IOException {
        int size = 0;
        HttpHead method = null;
        try {
            // Create a local HTTP context
            BasicHttpContext localContext = new BasicHttpContext();

            // Set HTTP HEAD method
            method = new HttpHead(url);
            getModificationDate(url, method);
            HttpResponse response = getResponse(method, localContext);
            int code = response.getStatusLine().getStatusCode();
            if(code==200) {
                // Integer.parseInt throws NumberFormatException for a non-numeric header or a size
                // above Integer.MAX_VALUE, and it is not caught here.
                size = response.containsHeader("Content-Length")?
                        Integer.parseInt(getHeader(response, "Content-Length")) : 0;
            } else if (code != 304) {
                throw new IOException("Resource "+url+" is not available ("+code+")");
            }
        } finally {
            if (method != null) {
                method.abort();    
            }
            
            errorCode = -3;
        }
        return size;
    }
    
    /**
     * Returns the server's Date header for specified resource. 
     * @param url
     * @return
     * @throws Exception
     */
    public String getModificationDate(String url) throws Exception {
        HttpHead method = null;
        try {
            // Create a local HTTP context
            BasicHttpContext localContext = new BasicHttpContext();

            // Set HTTP HEAD method
            method = new HttpHead(url);
            // The conditional header is added here too, so a 304 answer still returns its Date
            // header if one is present.
            getModificationDate(url, method);
            HttpResponse response = getResponse(method, localContext);
            
            return response.containsHeader("Date") ? getHeader(response, "Date") : null;
        } finally {
            if (method != null) {
                method.abort();    
            }
            
            // As in getResourceSize, errorCode is set to -3 on every exit.
            errorCode = -3;
        }
    }
    
    /**
     * Executes a request. 
     * @param method
     * @param localContext
     * @return
     * @throws IOException
     */
    final HttpResponse getResponse(HttpRequestBase method,
            BasicHttpContext localContext) throws IOException {
        // Any failure of execute, checked or runtime, becomes a plain IOException with errorCode
        // -3; the cause is only logged.
        try {
            return httpClient.execute(method, localContext);
        } catch (Exception e) {
            RALNOTORLogger.d(TAG, "getResponse "+e.toString());
            errorCode = -3;
            throw  new IOException("Problem with request execution.");
            
        }
    }
    
    /**
     * Adds If-Modified-Since from the newer of two sources: the bundled JSON time for the URL (in
     * seconds, multiplied by 1000) and the last_modified string stored under the URL in
     * CDS_SETTINGS_TABLE. The query string is removed first, so "a/list.json?x=1" is looked up as
     * "a/list.json". For example, a bundled value of 1000 gives 1000000 ms; a stored string that
     * parses to more replaces the bundled date.
     */
    final void getModificationDate(String url, HttpRequestBase method) {
        if (url.indexOf('?') >= 0){
            url = url.substring(0, url.indexOf('?'));
        }
        
        String lastModified = null;
        long bundleLastModified = 0;
        if (json != null) {
            // Serializes reads of the JSON object shared by the instance.
            synchronized (json) {
                try {
                    if (json.has(url)) {
                        bundleLastModified = json.getLong(url)*1000;
                        // Uses the HTTP date form in GMT with English day and month names, the
                        // same pattern used below to parse stored values.
                        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date date=new Date(bundleLastModified);
                        lastModified=sdf.format(date);
                    }
                } catch (Exception e) {
                    RALNOTORLogger.d(TAG, "Exception, unable to read time from JSON object "+e);
                }
            }
        }
        
        // Serializes opening, querying and closing the database among threads that use the same
        // helper.
        synchronized (settingsHelper) {
            SQLiteDatabase db = null;
            Cursor c = null;
            RALNOTORLogger.d(TAG, "Getting modification date for: "+url);
            try 
            {            
                db = settingsHelper.getReadableDatabase();
                
                // Binds the URL as a parameter; only the first row is used.
                c = db.rawQuery("SELECT last_modified FROM CDS_SETTINGS_TABLE WHERE name = ?", new String[]{url});
                 
                if (c != null && c.moveToFirst()) {                   
                    String temp = c.getString(0);
                    if (temp != null){
                        SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        long lm = sdf.parse(temp).getTime();
                        // With no bundle entry, bundleLastModified is 0, so any stored date that
                        // parses wins.
                        if (lm > bundleLastModified) {
                            lastModified=temp;  
                        }
                    }
                }  
                
                // This is inside the try, so if the stored string fails to parse, no header is
                // added even when a bundled date was found.
                if (lastModified != null){
                    method.addHeader("If-Modified-Since", lastModified);
                    RALNOTORLogger.d(TAG, "Using modification date: "+lastModified);
                }
            } catch (Exception e) {
                RALNOTORLogger.d(TAG, "Parser exception: "+e);
            } finally {
                if (c != null) {
                    try {
                        c.close();    
                    } catch (Exception e) {
                    }
                    
                }
                
                // The database is closed after every lookup.
                if (db != null) {
                    try {
                        db.close();    
                    } catch (Exception e) {
                    }    
                }            
            }
        }   
    }
    
    /**
     * Returns true if connection to network is available.
     * @return true if connection to network is available.
     */
    boolean isConnectionAvailable() {
        return Utils.isInternetAvailable();
    }
    
    /**
     * Returns a string value of header with specified name.
     * @param response Http response.
     * @param name Name of a headers.
     * @return value of header of null in case of not existing header.
     */
    final String getHeader(HttpResponse response, String name) {
		String ret = null;
        if(response.containsHeader(name))
        	ret = response.getFirstHeader(name).getValue();
        return ret;	
    }
    
    /**
     * Flags shared between the caller of get and its worker thread; the readers and writers in get
     * and in the save methods lock the instance. get resets all of them at the start of each call.
     */
    static final class ConnectionInfo {
        public boolean canceled;
        public boolean finished;
        public boolean error;
        public boolean breakConnection;
        public int fileCounter;
        
        private ConnectionInfo() {}
        
        /**
         * True while no error or break is recorded; canceled is not considered.
         */
        public boolean isValid(){
            return !breakConnection && !error;
        }
    }
    
    /**
     * Shared by all instances and threads, and created in the constructor when null.
     */
    private static HttpClient httpClient = null;

    /**
     * Shuts down the pooled connections and drops the client so that the next constructor builds a
     * new one.
     */
    static void clean() {
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }
}
