/*
 * Fetches text from a URL resolved against the client's code base on a background thread, then
 * builds a node tree from it, with the loader itself acting as the document root. load resets the
 * script's loaded flag and starts the thread; run reads the whole body through fetchContent and
 * queues an onData task on the client. loadFromString parses directly and calls onLoad. The parser
 * is a hand-written scanner in which parseNode, parseTag and parseText each return the index just
 * past what they consumed. contentLength and loadedLength are written by the loader thread and
 * read through the getters.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 Loads an xml document from a URL in a background thread and parses it.
 */
public class XmlLoader extends XmlNode implements Runnable {
	
	
	blaze3d client;
	URLConnection connection;
	String url;
	String contentType = "application/x-www-form-urlencoded";
	int loadedLength, contentLength;
	String doctype, xmlDeclaration;
	boolean ignoreWhitespace;
	
	
	public XmlLoader() {
		super.document = this;
		if (contentLength==-1) loadFromString("");
	}
	public XmlLoader(String src) {
		super.document = this;
		if (src!=null) parse(src);
	}	
	public void load(String url) {
		if (url==null) return;
		this.url = url;
		startLoading();
	}
	private void startLoading() {
		
		super.context.setNamed("loaded", new BooleanValue(false));
		Thread thread = new Thread(this);
		client = blaze3d.getInstance();
		client.addThread(thread);
		thread.setPriority(6);
		thread.start();
	}
	/**
	 * Runs on the loader thread. The result is queued as an onData task rather than called from
	 * this thread. A failed fetch passes an empty value, in the legacy form below movie version
	 * 7; an exception here posts nothing.
	 */
	public void run() {
		
		try {
			String str = fetchContent();
			
			// When the server sends no length, fetchContent has already replaced the -1 with the
			// number of characters read.
			loadedLength = contentLength;
			
			ArrayValue args = new ArrayValue();
			if (str==null) {
				args.push( (client.rootMovie.version<7) ? Operators.LEGACY_UNDEFINED : Operators.UNDEFINED );
			} else {
				args.push(new StringValue(str));
			}
			client.addTask(new RefreshTask(super.context,"onData",null,args,0));		
		} catch (Exception ex) {}
	}
	
	public void loadFromString(String str) {
		
		boolean result = false;
		// This is true only for a non-null string. The version<7 flag is passed through to
		// callMethod.
		if (str==null==false) {
			result=true;
			parse(str);
			super.context.setNamed("loaded", new BooleanValue(true));
		}
		ArrayValue args = new ArrayValue();
		args.push(new BooleanValue(result) );
		super.context.callMethod("onLoad", args, (blaze3d.getInstance().rootMovie.version<7) );	
	}
	
	private String fetchContent() {
		
		InputStream in = null;
		InputStreamReader rd = null;
		String content = null;
		
		try {
			if (this.connection==null) {
				// A relative url resolves against codeBase, while an absolute one replaces it.
				this.connection = new URL(client.codeBase,this.url).openConnection();
				
			}
			try {
				this.connection.connect();
				in = this.connection.getInputStream();
			} catch (Exception ex) {
				// The connection is cleared so the next load opens a fresh one.
				this.connection = null;
				if (this.url!=null) System.out.println("File not found: " + this.url);
				return null;
			}
			
			contentLength = connection.getContentLength();
			
			if (in!=null) {
		        rd = new InputStreamReader(in, "UTF8");
		        int numRead = 0;
		        int totalRead = 0;
		        char[] buff = new char[512];
		        // Each read fills the buffer from totalRead to its end. Once the buffer is full it
		        // is copied into one 512 chars larger, so 512 grows to 1024, then 1536.
		        while((numRead=rd.read(buff, totalRead, buff.length-totalRead))!=-1) {
		        	totalRead+=numRead;
		        	if (totalRead>=buff.length) {
		        		char[] grown = new char[totalRead+512];
		        		for (int i=0;i<totalRead;i++) {
		        			grown[i] = buff[i];
		        		}
		        		buff = grown;
		        	}
		        	// This is updated during the read so progress can be polled. It counts chars,
		        	// whereas the header length counts bytes.
		        	loadedLength = totalRead;
		        }
		        
		        if (contentLength==-1) {
		        	contentLength = loadedLength;
		        }
		        
		        rd.close();
		        in.close();
				content = new String(buff,0,totalRead);
				// Replace the FEFF (byte order mark) character with a space:
				content = content.replace((char)0xFEFF,' ');
			}
			
		} catch (Exception ex) {
			// Any I/O error closes the streams and leaves content null.
			if (rd!=null) {
				try {
					rd.close();
				} catch (Exception ex2) {}
			}
			if (in!=null) {
				try {
					in.close();
				} catch (Exception ex2) {}
			}
		}
		this.connection = null;
		return content;
	}
	public boolean getIgnoreWhitespace() {
		return ignoreWhitespace;
	}
    
	public void setIgnoreWhitespace(boolean whitespace) {
		ignoreWhitespace = whitespace;
    }
	
	
	public void parse(String str) {
		// Existing children are discarded and the context list is replaced before parsing.
		super.firstChild = null;
		super.childContexts = new ArrayValue();
		
		for (int i=0;;) {
			
			if (i>=str.length()) break;
			i = parseNode(this, str, i);
		}
	}
	
	
	int parseNode(XmlNode node, String str, int i) {
		
		if (str.charAt(i)=='<') {
			return parseTag(node, str, ++i);
		} else {
			return parseText(node, str, i);
		}
	}
	
	
	
	
	/**
	 * i points just past '<'. elName is everything up to the next '>', including attributes and
	 * any trailing '/'. An unterminated tag returns the string length, which ends parse.
	 */
	int parseTag(XmlNode parent, String str, int i) {
		
        XmlNode tag;
        
        int i2=i;
                
        while (i2<str.length() && str.charAt(i2)!='>') i2++;
        if (i2==str.length())return i2;
        
        String elName = str.substring(i,i2);
        
        // The declaration and doctype are kept verbatim for toString and are not added as nodes.
        if (elName.startsWith("?xml")) {
            xmlDeclaration = "<"+elName+">";
            return ++i2;
        } else if (elName.startsWith("!DOCTYPE")) {
            doctype = "<"+elName+">";
            return ++i2;
        } else if (elName.startsWith("![CDATA[")) {
            // A '>' inside CDATA ends elName early, so scanning continues to "]]>". For
            // <![CDATA[a>b]]>, elName is "![CDATA[a", and the text becomes "a" + ">b" = "a>b".
            int start = i2;
            while (i2<str.length()) {
            	if (str.charAt(i2-2)==']'
            	&& str.charAt(i2-1)==']'
            	&& str.charAt(i2)=='>') break;
            	i2++;
            }
            elName = start<i2 ? elName.substring(8, elName.length())+str.substring(start, i2-2) : elName.substring(8, elName.length()-2);
            parent.appendChild(new XmlNode(document,3,escape(elName,true)));
            return ++i2;
            
        } else if (elName.startsWith("!--")) {
           	// Comments are skipped to "-->" and produce no node.
           	while (true) {
           		if (i2>=str.length() || (str.charAt(i2-2)=='-' && str.charAt(i2-1)=='-' && str.charAt(i2)=='>')) break;
            	i2++;    		
            }
            return ++i2;
        }
        
		// A self-closing tag loses its '/' and is trimmed; the constructor then splits the name
		// from the attributes.
		tag = new XmlNode(document,1,elName.endsWith("/") ? elName.substring(0,elName.length()-1).trim() : elName);
		parent.appendChild(tag);
        if (str.charAt(i2-1)=='/') return ++i2;
        
        i2++;
        // Parse the children up to the start of the closing tag:
        while (i2<str.length() && (str.charAt(i2)!='<' || str.charAt(i2+1)!='/')) {
        	i2 = parseNode(tag, str, i2);
        }
        i2 += 2;
        i = i2;
        
        while (i2<str.length() && str.charAt(i2)!='>') i2++;
        
        if (i2>=str.length()) return i2;
        
        // The closing name must equal the tag name exactly. On a mismatch, returning the length
        // ends parse and keeps the nodes built so far.
        if (!str.substring(i,i2).equals(tag.name)) {
        	return str.length();
        }
        return ++i2;
	}
	
	
	private int parseText(XmlNode parent, String str, int i) {
		int i2 = i;
		while (i2<str.length() && str.charAt(i2)!='<') i2++;	
		String text = str.substring(i,i2);
		// Partial escaping keeps entities already present in the file as they are.
		if (!ignoreWhitespace || !text.trim().equals("") ) {
			parent.appendChild(new XmlNode(document,3,escape(text,false)));
		}
		return i2;
	}
	public int getContentLength() {
		return contentLength;
	}
	public int getLoadedLength() {
		return loadedLength;
    }
	public String toString() {
		String str = "";
		if (xmlDeclaration!=null) str += xmlDeclaration;
		if (doctype!=null) str += doctype;
		str += childrenToString();
		return str;
	}	
}
