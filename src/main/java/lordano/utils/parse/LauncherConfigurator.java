package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Category;

import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
* Launcher properties editor - this is a simple utility that attempts to tune some parameters of the 
* lax java launcher: initial and maximum heap size, the Java Runtime used and the library path.
*/
public class LauncherConfigurator {
	/**
	 * Logger for the launcher editor; failures in this class are logged here rather than thrown to
	 * the caller.
	 */
	private static Category logger = Category.getInstance("lordano.utils.parse.LauncherConfigurator");
	 
	
    /**
     * Both paths are resolved against the working directory when the class loads, so the tool must
     * be started from the folder that holds the launcher file.
     */
    static String launcherPath = System.getProperty("user.dir")+File.separator+"TFCompanion.lax";
    
    // backup file for the launcher configuration
    static String backupPath = System.getProperty("user.dir")+File.separator+"TFCompanion.lax.org";
    
   
    // main form panel
    
    JPanel formPanel;
    
    // text fields for data editing 
    JTextField maxHeapField;
    JTextField initialHeapField;
    JTextField jvmPathField;
    
    // new file content string 
    String    newContent;
    
    // current jvm path
    String 		currentJvm;
	String 		maxHeapValue;
	String		initialHeapValue;
    String 		originalContent;

    UserAction userAction;
    
    // action and processing set up 
    private final String     changeJvmCommand = "change_jvm";
    private final String     jvmCommand = "jvm";
    private final String     maxHeapCommand = "max_heap";
    private final String     minHeapCommand = "min_heap";
    
    // if we only need to alter library path
    private boolean libraryOnly;
    
    // constructor 
    public LauncherConfigurator() {
       // Only this constructor builds the form; the dialog steps in runProcessing rely on the
       // panel and fields it creates.
       buildPanel();
    }
   
    /**
     * Builds no panel. With libOnly true, runProcessing goes straight to updateLibraryPath and
     * never touches the form.
     */
    public LauncherConfigurator(boolean libOnly ) {
         libraryOnly = libOnly;
    }
    
    //  update only library part
    private boolean updateLibraryPath(){
    	// False means nothing was written: either reading failed or the library option was already
    	// present.
    	boolean  processed=false;
      	try{
        	if(readConfigFile()){
    	        	if(ensureLibraryPathOption()){
    	        		backupConfigFile();
    	        		writeConfigFile();
    	        		processed = true;
    	        	}
        	}
        }
        catch(Throwable e){
        	 logger.error("Problem updating library path",e);
        	 processed = false;
        }
        return processed;
    }
    
    
    /**
     *  The main processing starts here  
     */
    public boolean runProcessing(){
    	boolean processed = false;
    	if(libraryOnly){
    		return updateLibraryPath();
    	}
       // Steps run in order and each one gates the next. The backup is written before the launcher
       // file, so the previous content survives even if the write fails.
       try{
        	if(readConfigFile()){
        	   if(parseCurrentValues()){    
        	   	  populateFields();
        	      if(showConfigDialog()){
        	        if(applyEdits()){
        	        	backupConfigFile();
        	        	writeConfigFile();
        	        	processed = true;
        	        }
        	      }
        	   }
        	}
        }catch(IOException ie){
        	processed = false;
        	logger.error("Problem editing launcher file", ie);
        }catch(Exception ex){
        	processed = false;
        	logger.error("Problem editing launcher file: unfreported exception",ex);
        }
        return processed;         
    }

    // show the configuration dialog until the fields are valid; returns false if user cancelled 
    private boolean showConfigDialog(){
    	boolean modifyEnabled = true;
    	boolean exit = false;
        final String[] options = {"Update Launcher", "Cancel"};
        while(!exit){
            // Index 1 is "Cancel". Closing the window returns -1, which cancels as well.
            if(JOptionPane.showOptionDialog(UtilsLeo.getFrame(),
                			formPanel, 
                			"Launcher Configuration",
                			JOptionPane.YES_NO_OPTION,
                			JOptionPane.INFORMATION_MESSAGE,
                			null,options,options[1])!=0){
            	modifyEnabled = false;
            	exit = true;
            }else{
            	exit = validateFields();
            }
        }
    	return modifyEnabled ;
    }
    
    
    // set initial heap string value into config   
    private void applyInitialHeap(StringBuffer buff){
      // The match is case-sensitive, so the upper-case header appended below is never mistaken for
      // the key line.
      int idx = buff.indexOf("lax.nl.java.option.java.heap.size.initial");
      if(idx!=-1){
      	// The key line may end in "\r\n" or "\n". The text between '=' and the line end is replaced with
      	// the trimmed field value.
      	buff.replace(buff.indexOf("=",idx)+1, lineEnd(buff,idx),initialHeapField.getText().trim());
      }else{
      	// if we had no line in the config we just add new one to the file
      	buff.append( "#   LAX.NL.JAVA.OPTION.JAVA.HEAP.SIZE.INITIAL \r\n"+
                  	 "#   ----------------------------------------- \r\n" +
                  	 "#   the initial heap size for the Java VM \r\n"
                  	  );
        	buff.append("lax.nl.java.option.java.heap.size.initial");
        	buff.append('=');
        	buff.append(initialHeapField.getText().trim());
        	buff.append("\r\n");
        	buff.append("\r\n");
      }
    }
        
    // set maximum heap value into config
    private void applyMaxHeap(StringBuffer buff){
        int idx = buff.indexOf("lax.nl.java.option.java.heap.size.max");
        if(idx!=-1){
        	// Same rule as the initial heap: the value runs from '=' to the end of the line holding
        	// the key.
        	buff.replace(buff.indexOf("=",idx)+1, lineEnd(buff,idx),maxHeapField.getText().trim());
        }else{
        	// if we had no line in the config we just add new one to the file
        	buff.append( "#   LAX.NL.JAVA.OPTION.JAVA.HEAP.SIZE.MAX \r\n"+
                    	 "#   ------------------------------------- \r\n"+
                    	 "#   the maximum heap size for the Java VM \r\n"
                    	  );
          	buff.append("lax.nl.java.option.java.heap.size.max");
          	buff.append('=');
          	buff.append(maxHeapField.getText().trim());
          	buff.append("\r\n");
          	buff.append("\r\n");
        }
    }
      
    // editing of current vm line and saving into configuration field 
    private void applyCurrentVm(StringBuffer buff){
      // The key is always present here, because parseCurrentValues rejects content without it.
      int idx = buff.indexOf("lax.nl.current.vm");
      // The path is written with doubled backslashes on Windows.
      String str = adjustPathSeparators(jvmPathField.getText().trim(),true);
      buff.replace(buff.indexOf("=",idx)+1, lineEnd(buff,idx),str);
    }
    
    // end of the line starting at idx, before "\r\n" or "\n"
    private int lineEnd(StringBuffer buff, int idx){
      int end = buff.indexOf("\n",idx);
      if(end==-1){
        return buff.length();
      }
      if(end>idx && buff.charAt(end-1)=='\r'){
        end--;
      }
      return end;
    }
    
    // method applying changes to the configuration text 
    private boolean applyEdits(){
    	// Only fields unlocked by their check box are written. If none are ticked, this returns
    	// false and the file is neither backed up nor rewritten.
    	boolean modify = false;
    	StringBuffer buff=new StringBuffer(originalContent);
    	if(initialHeapField.isEditable()){
    		applyInitialHeap(buff);
    		modify = true;
    	}
    	 
        if(maxHeapField.isEditable()){
        	applyMaxHeap(buff);
        	modify = true;
        }	 
        if(jvmPathField.isEditable() ){
        	applyCurrentVm(buff);
        	modify =true;
        }
        newContent = buff.toString();
        return modify;
    }
   
    // populates name/values pairs onto panel 
    private void populateFields(){
    	jvmPathField.setText(currentJvm);
		if(initialHeapValue != null){
			initialHeapField.setText(initialHeapValue);
		}else{
			// 6 MB default heap
			initialHeapField.setText(String.valueOf(6*1024*1024));
		}	
		if(maxHeapValue != null){
			maxHeapField.setText(maxHeapValue);
		}else{
			// Falls back to the running JVM's own heap limit.
			maxHeapField.setText(String.valueOf(Runtime.getRuntime().maxMemory()));	
		}
		// All fields start read-only; the check boxes in UserAction unlock them one by one.
		jvmPathField.setEditable(false);
		initialHeapField.setEditable(false);
		maxHeapField.setEditable(false);	
    }
    
    // creates a form panel 
   	private void buildPanel() {
   		userAction  = new UserAction();
        formPanel = new JPanel();
	    formPanel.setBorder(Constants.getBorder(Constants.LINE_BORDER, "")); 
	    GridBagLayout gbag = new GridBagLayout();
	    formPanel.setLayout(gbag);
	    // This constraints object is reused for every component below. Each setConstraints call
	    // stores a copy, so later changes do not move earlier components. The label starts at the
	    // top and spans 4 columns and 2 rows.
	    GridBagConstraints  gbc = new GridBagConstraints( 0,0,4,2,0,0,GridBagConstraints.CENTER,
	    											GridBagConstraints.NONE,
	    											new Insets(5, 5, 5, 5),
	    											0,0);
	    JLabel msgLabel = new JLabel();
	    msgLabel.setText(Handler.instance().assembleHtml(new String[]{
	            "This utility allows to change configuration of the software launcher :",
	            "Set starting and maximum memory allocation and change  Java Runtime.",
	            "Please note that memory allocation for 32bit OS cannot exceed 2GB",
	            "Please check the UserGuide for details.",
	            "The current launcher configuration file is located at: ",
	            launcherPath
	        	}));
	     gbag.setConstraints(msgLabel,gbc);   
	     formPanel.add(msgLabel);
	     gbc.gridheight=1;
	     gbc.gridwidth=1;
	     gbc.anchor =  GridBagConstraints.WEST;
	    
	     // tool tip text, reused for every component below
	     String[] toolTip = new String[1];
	     toolTip[0] = "Enable editing min meamory heap allocation";
	     JCheckBox memEditMinBox = Handler.instance().createCheckBox("",20,20,
    	                toolTip,userAction,this.minHeapCommand);   
    	
		 gbc.gridx = 0;
		 gbc.gridy = 2;
		 gbag.setConstraints(memEditMinBox, gbc);
		 formPanel.add(memEditMinBox);
		 
		 toolTip[0] = "Enable editing max meamory heap allocation";
		 JCheckBox memEditMaxBox = Handler.instance().createCheckBox("",20,20,
						toolTip,userAction,this.maxHeapCommand);
		     	
		 gbc.gridx = 0;
		 gbc.gridy = 3;
		 gbag.setConstraints(memEditMaxBox, gbc);
		 formPanel.add(memEditMaxBox);
		 
		 toolTip[0] = "Enable change JVM of selection ";
		 JCheckBox jreEditBox = Handler.instance().createCheckBox("",20,20,
						toolTip,userAction,this.jvmCommand);
		     	
		 gbc.gridx = 0;
		 gbc.gridy = 4;
		 gbag.setConstraints(jreEditBox, gbc);
		 formPanel.add(jreEditBox);
				 
		JLabel initHeapLabel = new JLabel("Initial memory (bytes):");
		gbc.gridy = 2;
	    gbc.gridx = 1;
	    gbc.anchor =  GridBagConstraints.WEST;
	    gbag.setConstraints(initHeapLabel, gbc);
	    formPanel.add(initHeapLabel);
	    
		JLabel maxHeapLabel = new JLabel("Maximum memory (bytes):");
		gbc.gridy = 3;
	    gbc.gridx = 1;
	    gbag.setConstraints(maxHeapLabel, gbc);
	    formPanel.add(maxHeapLabel);
	    
	    JLabel jreLabel = new JLabel("Current Java Runtime:");
	    gbc.gridy = 4;
	    gbc.gridx = 1;
	    gbag.setConstraints(jreLabel, gbc);
	    formPanel.add(jreLabel);
	   
	    // text fields for editing   
	    toolTip[0] = "Select initial memory heap size in MB";
	    initialHeapField = Handler.instance().createTextField("",100,20,
	                                toolTip);
	    gbc.gridy = 2;
	    gbc.gridx = 2;
	    gbc.anchor =  GridBagConstraints.WEST;
	    gbag.setConstraints(initialHeapField, gbc);
	    formPanel.add(initialHeapField);
	   
	    toolTip[0] = "Select maximum memory size allocation in MB";
	    maxHeapField = Handler.instance().createTextField("",100,20,
	                                toolTip);
	    gbc.gridy = 3;
	    gbc.gridx = 2;
	    gbc.anchor =  GridBagConstraints.WEST;
	    gbag.setConstraints(maxHeapField, gbc);
	    formPanel.add(maxHeapField);
	   
	    toolTip[0] = "Select Java runtime used to start application";
	    jvmPathField = Handler.instance().createTextField("",250,20,
	                                toolTip);
	    gbc.gridy = 4;
	    gbc.gridx = 2;
	    gbc.gridwidth =2;
	    gbc.anchor =  GridBagConstraints.WEST;
	    gbag.setConstraints(jvmPathField, gbc);
	    formPanel.add(jvmPathField);
	    
	    long maxMem = Runtime.getRuntime().maxMemory();
	    long totMem = Runtime.getRuntime().totalMemory();
	    // The division is done on longs before the result becomes a double, so the MB figure is a
	    // whole number. For example, 10,000,000 bytes shows as 9 MB.
	    double totalMemMb = totMem/(1024*1024);
	    JLabel totalMemLabel = new JLabel();
	    totalMemLabel.setText("Currently allocated "+UtilsLeo.trimDoubleToString((100.0*totMem/maxMem),2)+
	            "% ["+UtilsLeo.trimDoubleToString(totalMemMb,3)+" MB] of total memory");
	    gbc.gridy = 5;
	    gbc.gridx = 0;
	    gbc.gridwidth =3;
	    gbc.anchor =  GridBagConstraints.CENTER;
	    gbag.setConstraints(totalMemLabel, gbc);
	    formPanel.add(totalMemLabel);
	    
	    toolTip[0] = "Select a new valid Java Runtime, torun this application";
	    JButton jreChangeButton = Handler.instance().createFullButton("...",null,
	    												20,
	    												20,
	    												toolTip,
	    												userAction,
	                                                    this.changeJvmCommand);
	    gbc.gridy = 4;
	    gbc.gridx = 5;
	    gbc.gridwidth =1;
	    gbc.anchor =  GridBagConstraints.EAST;
	    gbag.setConstraints(jreChangeButton, gbc);
	    formPanel.add(jreChangeButton);
	 
	}
    
    // checking fields for expect values 
    private boolean validateFields(){
    	boolean valid = true;
    	String num = initialHeapField.getText().trim();
    	String num1 = maxHeapField.getText().trim();
    	// Accepted range is 6*1024*1024 = 6,291,456 to 2000*1024*1024 = 2,097,152,000 bytes; the
    	// upper bound still fits in an int.
    	if(UtilsLeo.isValidDoubleString(num,6*1024*1024,2000*1024*1024) == false){
    	  	Handler.instance().setSpecialBorder(initialHeapField,false);
    	    valid = false;
    	   
    	}else{
    		Handler.instance().setSpecialBorder(initialHeapField,true);
    	}
    	if(maxHeapField.isEditable() && UtilsLeo.isValidDoubleString(num1,6*1024*1024,2000*1024*1024) == false){
            Handler.instance().setSpecialBorder(maxHeapField,false);
           
            valid = false;
        }else{
        	Handler.instance().setSpecialBorder(maxHeapField,true);
        }
    	// check for existence and type of JRE
    	String str1 = jvmPathField.getText().trim();    	
    	File file = new File(str1);
    	
    	// On Windows the runtime must end in .exe, and on the listed Unix-like systems in .bin. On
    	// Mac and OS/2 any existing file passes.
    	boolean runnable = ( (SystemUtils.IS_OS_WINDOWS) && 
    	                    (  str1.endsWith(".exe") || str1.endsWith(".EXE")    ) ) ||
    	                   ( ( SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_AIX ||
    	                      SystemUtils.IS_OS_HP_UX  || SystemUtils.IS_OS_SOLARIS || SystemUtils.IS_OS_SUN_OS
    	                    ) && (str1.endsWith(".bin") || str1.endsWith(".BIN")) 
    	                   ) || SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_OS2;
    	
    	if( !jvmPathField.isEditable() || (file.exists() && runnable) ){ // checked only when it is changed
            Handler.instance().setSpecialBorder( jvmPathField,true);
        }else{
        	Handler.instance().setSpecialBorder( jvmPathField,false);
            valid = false;
        }
    	return valid;
    }
    
    // make path according to OS 
    private String adjustPathSeparators(String path, boolean add){
    	// if OS is not windows do nothing 
    	if(!SystemUtils.IS_OS_WINDOWS){
    		return path;
    	}
    	
    	String sep = File.separator;
    	String double_sep = "\\\\";
    	
    	StringBuffer buff=new StringBuffer(path);
    	int idx = 0;
    	
    	boolean weDone = false;
    	boolean exit = false;
    	
    	if(add){ // we need to add separator character 
    		int off = 0;
    		// look if we have already added separator with in options
    		int idx1= path.indexOf(double_sep);
    		// A path that already holds a doubled separator is taken as already escaped and is
    		// returned as is.
    		if(idx1!=-1){
    			return path; 
    		}
    		
    		// l tracks the buffer length as separators are inserted, and the scan stops once the offset reaches it.
    		int l = path.length();
    		while(!exit || weDone){
    			idx = buff.indexOf(sep,off);
    			if( idx  != -1){
    				if(idx==(l-1)){ // on last char on the line
    					buff.append(sep);
    					exit = true;
    				}else{
    					buff.insert(idx+1,sep);
    					l++;
    					// Skips past the separator just inserted, so that one is not doubled
    					// again.
    					off = idx + 2;
    					if(off >= l-1)exit = true;
    				}
    			}else  {
    				exit = true;
    			} 
    		}
    	}else{ // need to remove separators if present, this should remove all duplicates for JVM path
    		idx = path.indexOf(double_sep);
    		// we don't have duplicate separators
    		if(idx==-1){
    			return path;
    		}
    		idx = 0;
    		int off = 0;
    		int l = path.length();
    		while(!exit || weDone){
    			idx = buff.indexOf(sep,off);
    			if( idx  != -1){
    				if(idx==(l-1)){// we on last element 
    					buff.deleteCharAt(idx);
    					exit = true;
    				}else{
    					// Only the second backslash of a pair is removed; the offset stays on the
    					// kept one.
    					if(buff.charAt(idx+1)=='\\'){
    						idx++;
    						buff.deleteCharAt(idx);
    					}
    					off = idx;
    					if(off >= l-1)exit = true;
    				}
    			}else  {
    				exit = true;
    			}
    		}
    	}
    	return buff.toString();
    }
    
    // parser of the lax config file looking for current Jvm and 
    // min and max heap parameters  
    private boolean parseCurrentValues(){
    	boolean reportModified = false;
    	// Blank content yields false, and so does content without the current VM line. Missing
    	// heap lines are not an error.
    	if(!StringUtils.isBlank(originalContent)){
    		reportModified = true;
    		int idx = originalContent.indexOf("lax.nl.current.vm");
    		if(idx==-1){
    			logger.error("Problem with the Launcher configuration file parsing \n  Cannot file current JVM reference line");
    			reportModified = false;
    		}else{
    			// Values run from the first '=' after the key up to the next '\n'.
    			currentJvm = originalContent.substring(originalContent.indexOf('=',idx)+1,
    											originalContent.indexOf('\n',idx));
    		}
    		
    		
    		if(reportModified){
    			// try to find min heap and max heap, that might not be present
    			int idx_initial = originalContent.indexOf("lax.nl.java.option.java.heap.size.initial");
    			int idx_max = originalContent.indexOf("lax.nl.java.option.java.heap.size.max");
    			if(idx_initial!=-1){
    				initialHeapValue = originalContent.substring(originalContent.indexOf('=',idx_initial)+1,
						originalContent.indexOf('\n',idx_initial));
    			}else{
    				// prevent acidentaly overwriting heap value if absent
    				// set 6 MB as default initial heap 
    				initialHeapValue = String.valueOf(6*1024*1024);
    			}
    			if(idx_max!=-1){
    				maxHeapValue = originalContent.substring(originalContent.indexOf('=',idx_max)+1,
						originalContent.indexOf('\n',idx_max));
    			}   			
    			else{
    				maxHeapValue = String.valueOf(Runtime.getRuntime().maxMemory());
    			}
    		}
    	}
    	return reportModified;
    }
    
    // checks if we have library path option 
    private boolean ensureLibraryPathOption(){
    	int idx = -1;
    	boolean modify = false;
    	// attempt to find a line starting with lax.nl.java.option.additional
    	if((idx = originalContent.indexOf("lax.nl.java.option.additional"))==-1){
    		// now we possively have to add line in buffer
			StringBuffer buff = new StringBuffer(originalContent);
			buff.append("\r\n");
			buff.append( "#   LAX.NL.JAVA.OPTION.ADDITIONAL \r\n"+
	            	 	 "#   ----------------------------------------- \r\n" +
	            	 	 "#   set command line properties that are directly passed to a java launcher \r\n"
	            	  );
	    	buff.append("lax.nl.java.option.additional");
	    	buff.append('=');
	    	// The text is appended without a trailing line break.
	    	buff.append("-Djava.library.path=./library");
	    	newContent = buff.toString();
	    	modify = true;
    		}else{
    			StringBuffer buff = new StringBuffer(originalContent);
    			int end = lineEnd(buff,idx);
    			if(buff.substring(idx,end).indexOf("-Djava.library.path")==-1){
    				buff.insert(end," -Djava.library.path=./library");
    				newContent = buff.toString();
    				modify = true;
    			}
    		}
    	return modify;
    }
    
    // reads configuration file into string  
	private boolean readConfigFile()throws IOException  {
	  
        boolean report = true;
        File file = new File(launcherPath);
      
        // An empty file is treated the same as a missing one.
        if(!file.exists() || file.length()==0){
        	Handler.instance().popMessage(new String[] {"Cannot find valid launcher configuration file: ",
        			launcherPath},"Configuration NOT found","error");
            return false;
        }
        BufferedReader br = new BufferedReader(new FileReader(file));
        // The buffer is sized from the file length and filled with a single read call.
        char[] buff = new char[(int)file.length()];
        br.read(buff,0,buff.length);
        br.close();
        originalContent = new String(buff);
        return report;
	 }

    // making backup of the file   
	private void backupConfigFile() throws IOException{
	    File file = new File(backupPath);
	    // The first backup keeps the ".org" name. Every later run writes to "_1" and overwrites
	    // it, so ".org" holds the earliest content.
	    if(file.exists()){
	        file = new File(backupPath+"_1");
	    }
	    FileWriter fwr = new FileWriter(file);
	    fwr.write(originalContent);
	    fwr.flush();
	    fwr.close();
	}
	
     // write new content to configuration file 
    private void writeConfigFile() throws IOException{
        File   file = new File(launcherPath);
        // Replaces the whole launcher file with newContent, as set by applyEdits or
        // ensureLibraryPathOption.
        FileWriter fwr = new FileWriter(file);
        fwr.write(newContent);
        fwr.flush();
        fwr.close();
    }

   public static void main(String[] args) {
  		LauncherConfigurator propEditor;
   		Handler.instance().configureLog();
		Handler.instance().setLookFeel();
   		propEditor = new LauncherConfigurator();
   		if(propEditor.runProcessing()){
   		   logger.info("Completed successfully");	
   		}else{
   		   logger.error("There was a problem updating configuration");	
   		}
  	}

   	class UserAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// Commands come from the check boxes and the "..." button created in buildPanel.
			String com = ae.getActionCommand();
			Object source = ae.getSource();
			if(com.equals(minHeapCommand)){
				initialHeapField.setEditable( ((JToggleButton)source).isSelected());
			}else if(com.equals(maxHeapCommand)){
				maxHeapField.setEditable( ((JToggleButton)source).isSelected());
		    }else if(com.equals(jvmCommand)){
		        jvmPathField.setEditable( ((JToggleButton)source).isSelected());
			}else if(com.equals(changeJvmCommand)){
				// The chooser opens in the folder of the JVM read from the file, not the one typed
				// in the field. Doubled backslashes are undone first so the parent can be found.
				String filePath = adjustPathSeparators(currentJvm,false); 
				String dir = new File(filePath).getParent(); 
				File file = Handler.instance().getFile(dir,"Select Java Runtime","");
				if(file!=null){
					jvmPathField.setText(file.getPath());
				}
			 }
		}
	}
}
