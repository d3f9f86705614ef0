/*
 * Represents the document, element and text nodes of an XML tree as one class. Siblings are linked
 * both ways under a parent that holds firstChild and lastChild. Each node owns a script object
 * whose host is the node, and each parent keeps childContexts, a list of its children's script
 * objects that appendChild keeps in sibling order. Text is stored in escaped form: getText
 * unescapes it, setText escapes it, and toString writes it as stored. Elements are built from raw
 * tag text by parseAttributes, which also registers any id attribute on the document's script
 * object.
 */
import java.util.StringTokenizer;

/**
 Represents an xml node. Documents, elements and text nodes are all represented by this class.
 XmlLoader extends it, since a document is the parent of the base element.
 */
public class XmlNode implements Drawable {
	
	// 1 = element node, 3 = text node
	int nodeType;
	
	XmlNode document;
	ScriptObject context;
	String name;
	private String text;	
	XmlNode parent, firstChild, lastChild, previous, next;
	ArrayValue childContexts;
	ScriptObject attributes;
	
	public void setScript(ScriptObject context) {
		this.context = context;
	}
	public ScriptObject getScript() {
		return context;
	}
	public void attachContext(Lighting movie) {
	}
	
	/**
	 * Unlike the package constructor, this sets no document, host or attributes. XmlLoader assigns
	 * document itself.
	 */
	public XmlNode() {
		setScript(new ScriptObject());
		nodeType = 1;
		childContexts = new ArrayValue();
	}
		
	XmlNode(XmlNode doc, int nType, String text) {
		document = doc;
		nodeType = nType;
		setScript(new ScriptObject());
		// host links the script object back to this node.
		context.host = this;
		childContexts = new ArrayValue();
		attributes = new ScriptObject();
		context.setNamed("attributes", attributes);
		if (nType==1) {
			parseAttributes(text);
		} else {
			this.text = text;
		}
	}
	
	
	/**
	 * The name runs to the first space. Each value runs between a pair of the same quotes, so
	 * a x="1" y='2' z="it's" gives name a, then x=1, y=2 and z=it's.
	 */
	private void parseAttributes(String str) {
		
		int i = 0;
		String key;
		
		for(;;) {
			// Only a space character ends the name.
			if (i>=str.length() || str.charAt(i)==' ') {
				break;
			}
			i++;
		}
		
		name = str.substring(0,i);
		if (i==str.length())return;
		str = str.substring(i+1);
		
		// Quote characters come back as tokens so that each value can be matched to its opening
		// quote.
		StringTokenizer tk = new StringTokenizer(str,"\"'",true);
		
		while (tk.hasMoreTokens()) {
			String attributeToken;
			String value, token;
			
			attributeToken = tk.nextToken();
			// Trailing text with no quote after it is ignored.
			if (!tk.hasMoreElements()) break;
			// The value runs to the quote that opened it, and may be empty.
			String quote = tk.nextToken();
			for (value = ""; tk.hasMoreTokens() && !(token = tk.nextToken()).equals(quote); ) value += token;
			
			// The key is the text before '=', trimmed, so " x = " gives x.
			key = (new StringTokenizer(attributeToken,"=")).nextToken().trim();
			attributes.setNamed(key, new StringValue(value));
			
			// The value names this node's script object on the document, and a later repeated id
			// replaces the earlier one.
			if (key.equals("id")) document.getScript().setNamed(value, context);
		}
	}
	
	
	
	private String buildAttributeString() {
		
		String str = "";
		if (attributes.properties==null)return str;
		String key;
		while (true) {
			// The loop ends when nextKey returns null.
			key = attributes.properties.nextKey();
			if (key==null) break;
			else {
				str+=" "+key+"=\""+attributes.lookupNamed(key, false).toString()+"\"";
			}
		}
		return str;
	}
	
	
	String childrenToString() {
		
		String ret = "";
		
		XmlNode child = firstChild;
		while (true) {
			if (child==null) break;
			// Concatenation calls each child's toString, so serialisation recurses through the
			// tree.
			ret+=child;
			child = child.next;
		}
		return ret;
	}
	
	public String getText() {
		if (text==null)return null;
		return unescape(text);
	}
	
	public void setText(String text) {
		this.text = escape(text,true);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public XmlNode getFirstChild() {
		return firstChild;
	}
	
	public XmlNode getNext() {
		return next;
	}
	
	public ArrayValue getChildContexts() {
		return childContexts;
	}
	
	/**
	 * This moves a node that already has a parent: it is unlinked from that parent's chain and
	 * childContexts, then appended at the end. Appending a node to its own parent moves it to last
	 * place.
	 */
	public void appendChild(XmlNode node) {
		
		if (node==null)return;
		
		if (node.parent!=null) {
			
			XmlNode previous = node.previous;
			XmlNode next = node.next;
			
			if (previous==null) {
				node.parent.firstChild = next;
			} else {
				previous.next = next;
			}
			if (next==null) {
				node.parent.lastChild = previous;
			} else {
				next.previous = previous;
			}
			node.next = null;
			node.previous = null;
			// Removing the context keeps the old parent's childContexts in step with its sibling
			// chain.
			node.parent.childContexts.items.removeElement(node.context);
		}
		
		childContexts.push(node.context);
		
		if (firstChild==null) {
			firstChild = node;
			lastChild = firstChild;
		} else {
			lastChild.next = node;
			node.previous = lastChild;
			lastChild = node;
		}
		
		node.parent = this;
	}
	
	public String toString() {
		
		String str = "";
		
		if (nodeType==1) {
			str+="<"+name;
			str+=buildAttributeString();
			// An element with no children is written self-closing.
			if (hasChildren()) {
				
				str+=">";
				str+=childrenToString();
				str+="</"+name+">";
			} else {
				str+="/>";
			}
		}
		
		if (nodeType==3) {
			// Text goes out in its stored, escaped form.
			str+=text;
		}
		return str;
	}
	
	
	/**
	 * Full mode escapes every '&'. Partial mode keeps &lt; &gt; &amp; &quot; &apos; &nbsp; and
	 * escapes only lone '&', so text already escaped in a file is not escaped twice: a&b&amp;
	 * gives a&amp;b&amp; partial and a&amp;b&amp;amp; full.
	 */
	String escape(String source, boolean full) {
	    
		if (full) {
			source = replaceAll(source,"&","&amp;");	
		} else {
			String entity, str = "";
			
			while (true) {
				
				int i = source.indexOf("&");
				if (i!=-1) {
					
					entity = "";
					
					// Each length is bounds-checked first, so an '&' near the end cannot cause an
					// out-of-range substring.
					if (i+4<=source.length()) {
						entity = source.substring(i,i+4);
					}
					if (entity.equals("&lt;") || entity.equals("&gt;")){
						str+=source.substring(0, i+4);
						source = source.substring(i+4, source.length());
						continue;
					}					
					entity = "";
						
					if (i+5<=source.length()) {
						entity = source.substring(i,i+5);
					}
					
					if (entity.equals("&amp;") ){
						str+=source.substring(0, i+5);
						source = source.substring(i+5, source.length());
						continue;
					}
							
					entity = "";
					
					if (i+6<=source.length()) {
						entity = source.substring(i,i+6);
					}
					
					if (entity.equals("&quot;")==true
					|| entity.equals("&apos;")==true
					|| entity.equals("&nbsp;")==true
					) {
						str+=source.substring(0, i+6);
						source = source.substring(i+6, source.length());
						continue;
					}				
					// A lone '&' is escaped, and scanning resumes just past it.
					str+=source.substring(0, i)+"&amp;";					
					source = source.substring(i+1, source.length());
					continue;
				}
				str+=source;
		    	 break;
			}
			source=str;
		 }
		 // '&' is handled before these lines; otherwise the entities added here would be escaped a
		 // second time.
		 source = replaceAll(source,"<","&lt;");
		 source = replaceAll(source,">","&gt;");
		 source = replaceAll(source,"\"","&quot;");
		 source = replaceAll(source,"'","&apos;");
		 source = replaceAll(source,"\u00A0","&nbsp;");
		 return source;
	}
	
	
	String unescape(String str) {
	 
		 str = replaceAll(str,"&lt;","<");
		 str = replaceAll(str,"&gt;",">");
		 str = replaceAll(str,"&quot;","\"");
		 str = replaceAll(str,"&apos;","'");
		 str = replaceAll(str,"&nbsp;","\u00A0");
		 // &amp; goes last so "&amp;lt;" becomes "&lt;", not "<".
		 str = replaceAll(str,"&amp;","&");
		 return str;
	}
	
	
	/**
	 * Replacement is literal, with no regex, and works on non-overlapping matches from left to
	 * right. Output is never rescanned, so replaceAll("aaa","aa","b") gives "ba", and replacing &
	 * with &amp; still terminates.
	 */
	String replaceAll(String str, String sub, String replstr) {
	 
		String result = "";
		String rest = str;
		int sublen = sub.length();
		
		while (true) {
			int i = rest.indexOf(sub);
			if (i!=-1) {
				result+=rest.substring(0, i) + replstr;
				rest=rest.substring(i+sublen, rest.length());
				continue;
			}
			result+=rest;
			break;
		}
		return result;
	}
	
	
	public boolean hasChildren() {
		return firstChild!=null;
	}	
}
