/*
 * Keeps one JDOM XML document in memory: loadProperties parses a file into it, or createEmptyDoc
 * builds a fresh one, and saveProperties writes it back to disk. The path methods read and edit
 * that same document through colon-separated element names, walked from the root element's
 * children downwards. All of them dereference the document field, so a load or create call must
 * come first, or they throw NullPointerException. A given file name wins over propFileLocation,
 * which is only used when the name is null.
 */
package lordano.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.utils.UtilsLeo;

public class  TFProp{
   /**
    * Default config path is the working directory plus init/LordaNo_config.xml; it is used when
    * loadProperties or saveProperties gets a null name.
    */
   private String propFileLocation=System.getProperty("user.dir")+File.separator+"init"+File.separator+"LordaNo_config.xml";
   /**
    * The single shared document that every path method reads and edits; createEmptyDoc and
    * loadProperties replace it and refreshProp clears it.
    */
   private Document document;
   /**
    * Built lazily on the first load and reused for later loads, so the feature settings below are
    * applied only once.
    */
   private SAXBuilder builder;
   private static Category logger= Category.getInstance("lordano.utils.config.TFProp");
   
   public Document createEmptyDoc(){
     document= new Document(new Element("config_file"));
     Comment c=new  Comment("This is configuration file to customize TFCompanion. The file is created using TFCompanion GUI. The preferred way of modifying this file through the TFComapnion GUI. If you need to edit this file manually,please backup it before  editing");
     // The comment goes into the document itself, not inside the root, so it sits beside the root
     // element rather than among its children.
     document.addContent(c);
     document.getRootElement().addContent(new Element("version").addContent("1.0"));
     return document;
   }
      
    /**
     * Same as the no-argument form, except the caller picks the root element name and the comment
     * text; the version child is still always added.
     */
    public Document createEmptyDoc(String rootName, String  comment){
     document= new Document(new Element(rootName));
     Comment c=new  Comment(comment);
     document.addContent(c);
     document.getRootElement().addContent(new Element("version").addContent("1.0"));
     return document;
   }
      
     public void setPropFileLocation(String s){
       propFileLocation=s;
     }
     
  /**
   * Parses fname, or propFileLocation when fname is null, stores the result in the document field
   * and returns it; a missing or unreadable file ends in ExcpConfigIOError, while malformed XML
   * triggers a dialog and a retry.
   */
  public Document loadProperties(String fname) throws ExcpConfigIOError {
 InputStream propsfile = null;
   
	try{
	   if (builder==null){
               // Non-validating parse: the file is checked for well-formed XML only, not against a
               // DTD.
               builder = new SAXBuilder(false);
               //do not resolve external entities
               builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
               builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    }//end if builder ==null  
	    logger.info("builder is created");
	    //parse xml file and return document object
	 
         if (fname==null)  
             propsfile = new FileInputStream(new File(propFileLocation));
         else 
            propsfile= new FileInputStream(new File(fname));   
           
        document = builder.build(propsfile);
        propsfile.close();
         
         logger.info("Confoguration file is loaded");
	}
   catch(org.jdom.JDOMException e){ 
       //there is not a good XML
    	logger.error("loadProperties::JDOMException",e);
	 try{
              // JDOMException can only come from build, so the stream is already open and non-null
              // here and must be closed before the retry opens a new one.
              propsfile.close();
	      final String[] message={"There is a following problem with the configuration XML file",e.getMessage(),"Please correct this problem and click O.K."};
              JOptionPane.showMessageDialog(UtilsLeo.getFrame(),message,"Problem Reading XML file",JOptionPane.ERROR_MESSAGE);
              // The retry always reads propFileLocation, not fname; its result lands in the
              // document field, which the return below then hands back.
              loadProperties(null);
	   }catch (java.io.IOException ioe){
                   logger.error("loadProperties::ioException",ioe);
	           throw new ExcpConfigIOError("TFProp::loadProperties:IOException");
	    }//end try message;  
	 
   }//end JDOMException
   catch(java.io.FileNotFoundException fnfe){
			logger.error("loadProperties::Exception",fnfe);
			throw new ExcpConfigIOError("TFProp::loadProperties:FileNotFound");
	}
   catch(java.io.IOException ioe){
			logger.error("loadProperties::Exception",ioe);
			try{
			    if (propsfile!=null) propsfile.close();
			}catch(java.io.IOException ce){
			    logger.error("loadProperties::close",ce);
			}
			throw new ExcpConfigIOError("TFProp::loadProperties:JDOMException");
	}

   return document;
  }//end loadProperties
  
  
  /**
   * Writes the current document to fname, or to propFileLocation when fname is null, overwriting
   * the file.
   */
  public void saveProperties(String fname) throws ExcpConfigIOError{
   if (fname==null) fname= propFileLocation;  
   OutputStream propsout=null;
   
    try{
      // Two-space indent with new lines; text normalizing trims each text value and collapses its
      // inner whitespace, so saved spacing can differ from the loaded file.
      XMLOutputter outp = new XMLOutputter("  ",true);
      //set normalize
      outp.setTextNormalize(true);
      propsout = new FileOutputStream(new File(fname));

      outp.output(document, propsout);
      propsout.close();
    }
  catch (java.io.FileNotFoundException e)
    {
        logger.error("saveProperties",e);
        throw new ExcpConfigIOError("Cannot find Properties File "+e.getMessage());
    }
  catch (java.io.IOException e)
     {
       logger.error("saveProperties",e);
       try{
           if (propsout!=null) propsout.close();
       }catch(java.io.IOException ce){
           logger.error("saveProperties::close",ce);
       }
       throw new ExcpConfigIOError("Cannot save Properties File "+e.getMessage());
     }
   
} 


  public Document refreshProp(String fileName) throws ExcpConfigIOError{
        // Clearing first means that if the reload throws, the document stays null instead of
        // keeping stale content.
        document=null;
        return loadProperties(fileName);
  }     
             

  /**
   * Walks the path, for example "template:name" goes root to template to name, and returns the
   * text of that element's first child node: "" when it has none, and null when a step is missing
   * (the NullPointerException is caught).
   */
  public String getContent(String path){
    
    StringTokenizer st= new StringTokenizer(path,":",false);
    
    // Kept outside the try: an empty path makes nextToken throw NoSuchElementException to the
    // caller, while a missing first element only yields null here and fails inside the try.
    Element currElement= document.getRootElement().getChild(st.nextToken());
    List contList;
    
    try{ 
          while (st.hasMoreTokens())
               currElement= currElement.getChild(st.nextToken());
           
          contList=currElement.getContent();
       } 
      catch (Exception e)
            {
                return null;
            }
    if (contList.isEmpty()) return "";
    // The cast expects the first child node to be text; a leading comment or element throws
    // ClassCastException, which is not caught.
    return ((Text)contList.get(0)).getText();
  }
  
  /** Either changes the existing Text element or adds new  one to the element specified by the path
  */  
  public void setContent(String path,String content_){
   
      // Every element along the path must exist; a missing step throws NullPointerException, and
      // setText replaces all existing content of the target.
      Element root= document.getRootElement();
 
      StringTokenizer st= new StringTokenizer(path,":",false);
      Element currElement= root.getChild(st.nextToken());
    
      while (st.hasMoreTokens())
         currElement= currElement.getChild(st.nextToken());
    
       //set text
        currElement.setText(content_);
    
  }
  /** Returns the content list of the element specified by the path
   */
  public List getContentList(String path){
    // Unlike getContent, nothing is caught here: a missing element on the path throws
    // NullPointerException.
    StringTokenizer st= new StringTokenizer(path,":",false);
    List contList;
    Element currElement= document.getRootElement().getChild(st.nextToken());
    
    while (st.hasMoreTokens())
         currElement= currElement.getChild(st.nextToken());
         
    contList=currElement.getContent();
     
    return contList;
    
  }
  
  /**
   * Returns null when only the last step is missing, but throws NullPointerException when an
   * earlier step is missing; several lookup and remove methods below start from this.
   */
  public Element getContentElement(String path){
    StringTokenizer st= new StringTokenizer(path,":",false);
    Element currElement= document.getRootElement().getChild(st.nextToken());
    
    while (st.hasMoreTokens())
         currElement= currElement.getChild(st.nextToken());
         
    return currElement;
    
  }
  /** Add element to the  Element specified by path and returns the added element
  */
  public Element addElement(String path,Element toAdd){
    // A null path adds directly under the root element.
    if (path==null){
      document.getRootElement().addContent(toAdd);
      return toAdd;
    }
    StringTokenizer st= new StringTokenizer(path,":",false);
    String el=st.nextToken();
    
    Element currElement= document.getRootElement().getChild(el);
    
    while (st.hasMoreTokens()){
         currElement= currElement.getChild(st.nextToken());
     }//while   
    
    currElement.addContent(toAdd);
   return toAdd;
    
  }
  /** Returns a list of the texts of the grandson elements of every son element
   */
     
  public List getChildrenContentList(String path,String sonName,String grandsonName){
    return getChildrenContentList(getContentElement(path),sonName, grandsonName);
  }
  
  /**
   * Flattens grandchildren texts in order; for example, sons item(name a, name b) and item(name
   * c), with son "item" and grandson "name", give [a, b, c]. A null element gives an empty list.
   */
  public List getChildrenContentList(Element el,String sonName,String grandsonName){
   if (el==null) return new java.util.ArrayList();
   List sonList=el.getChildren(sonName);
   java.util.ArrayList returnArray = null;
   
   if (sonList!=null){
        int  imax=sonList.size();
        returnArray=new java.util.ArrayList(imax);
        Element currElement=null;
        for  (int i=0;i<imax;i++){
             currElement=(Element)sonList.get(i);
             List childList=currElement.getChildren(grandsonName);
             for (int j=0;j<childList.size();j++)
                  returnArray.add(((Element)childList.get(j)).getText());
        }
   }  
  return returnArray;
 } 

/** Returns a first Element from the List of Elements in path field  which has a field fieldName with value
* fieldValue.
* Returns NULL if el is null or no such element is found
*/


public Element getNamedElement(Element el,String path,String fieldName, String fieldValue){
 // Returns the first child named path whose fieldName child text equals fieldValue; the equals
 // call is made on the document text, so a null fieldValue simply never matches.
 if (el==null) return null;
         
    List children= el.getChildren(path);
    logger.debug("List= "+children.toString());
    int listSize=children.size();
    Element currElement=null;
    for (int i=0;i< listSize;i++){
         currElement=(Element)children.get(i);
         // Each child scanned must have a fieldName child, otherwise getChild returns null and
         // this throws NullPointerException.
         if (currElement.getChild(fieldName).getText().equals(fieldValue))
             return currElement;
     }
    return null; 
}

public Element getNamedElement(String pathToChild,String path,String fieldName, String fieldValue){
  logger.debug("getNamedElement");
  Element el= getContentElement(pathToChild);
  return getNamedElement(el, path, fieldName,fieldValue);
 }

public boolean removeNamedElement(String pathToChild,String path,String fieldName, String fieldValue){
  Element el=getContentElement(pathToChild);
  Element foundElement=getNamedElement(el,path,fieldName,fieldValue);
  // Removes the found element from the element at pathToChild; a false result means nothing was
  // removed.
  return el.removeContent(foundElement);
}

public boolean removeNamedElement(Element parent,String path,String fieldName, String fieldValue){
  Element foundElement= getNamedElement(parent,path,fieldName,fieldValue);
  if (foundElement==null) return false;
  return removeNamedElement(parent, foundElement);  
}
  
public boolean removeNamedElement(Element parent,Element toRemove){
 if (parent==null)
     parent=document.getRootElement();
 return parent.removeContent(toRemove);
}
 
/** Returns list of the child nodes of the specfied element node which stores the values for the node 
*   specified by the fieldName Nodes has the name which is specified by the current token in the childName
*/
private List getNamedContentList(String childName,Element currElement, String fieldName){
 logger.debug("childname= " +childName +" fieldName= "+ fieldName);
 
 // The result keeps one slot per matching child, holding null where that child has no fieldName
 // element; callers skip those nulls.
 List children= currElement.getChildren(childName);
 
 ArrayList al=new ArrayList(5);
 
 if (children!=null) 
    for (int i=0; i< children.size();i++)
          al.add(((Element)children.get(i)).getChild(fieldName));
 
 logger.debug("getNamedContentList:return= "+ al.toString());
 return al;
}


/** Returns list of the elements which stores the values for the node path
*   specified by the childName and keyValue + fieldName 
*   Returns String List of the values
*/
public List getNamedChildContentList(String path,String childName,String fieldName,String fieldValue,String keyPath){
    logger.debug("getNamedChildContentList,calling getNamedElement "+path+","+childName+","+fieldName+","+fieldValue);
    Element element=getNamedElement(path,childName,fieldName,fieldValue);
    // An empty list rather than null when no element matches, so callers can iterate without a
    // check.
    if (element==null) return new ArrayList();
    StringTokenizer st= new StringTokenizer(keyPath,":",false);
    List contenList=getNamedContentList(st.nextToken(), element, st.nextToken());
    //fill out the itemList
    int listSize=contenList.size();
    ArrayList returnList=new ArrayList();
      for (int i=0;i< listSize;i++)
           if (contenList.get(i)!=null)
               returnList.add(((Element)contenList.get(i)).getText());
    return returnList;
}

public List getNamedChildContent(Element el, String fieldName){
   // fieldName is split like keyPath above, into a child name and a field name, and must hold both
   // tokens or nextToken throws.
   StringTokenizer st= new StringTokenizer(fieldName,":",false);
    List contenList=getNamedContentList(st.nextToken(), el, st.nextToken());
    //fill out the itemList
    int listSize=contenList.size();
    ArrayList returnList=new ArrayList();
      for (int i=0;i< listSize;i++)
           if (contenList.get(i)!=null)
               returnList.add(((Element)contenList.get(i)).getText());
    return returnList;
}

/**
 * Manual check: loads the default-location file, reads template:name both directly and through
 * getContent, changes it, then saves to a path relative to the working directory.
 */
public static void main(String [] args){
 TFProp tf= new TFProp(); 
 String fname=System.getProperty("user.dir")+File.separator+"init"+File.separator+"LordaNo_config.xml";
 try{
 Document doc= tf.loadProperties(fname);
 System.out.println("Get Root directory");
 List mylist=doc.getRootElement().getChild("template").getChild("name").getContent();
 int size=mylist.size();
 System.out.println("List size= "+size);
 String value= ((Text)mylist.get(0)).getText();
 System.out.println("template name= "+ value);
 String content=tf.getContent("template:name");
 System.out.println("template name= "+ content+" = "+value);
 System.out.println("********************************************");
 System.out.println("Now testing Change of the content::method setContent(String path,String content_)");
 tf.setContent("template:name","SpectraLaserTest");
 System.out.println("Now testing writing of mododied doc to file");
 tf.saveProperties("init"+File.separator+"LordaNo_config.xml");
 }
 catch (Exception e){
        e.printStackTrace();
  }
 
}//end main


}//end TFProp
