package lordano.core.Ellipsometry;

import java.io.Serializable;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;

/**
  * This class implements a Profile for uniform sample structure,
  * i.e. a slab with uniform index of refraction.
  */
public class UniformProfile implements Profile,Serializable
{
        private Parameter m_thickness;
	private Parameter[] m_composition;
        private static final long serialVersionUID = 3046838909581558440L;
        
	/**
	  * Creates a uniform profile with the given thickness and composition.
	  */
        public UniformProfile(Parameter thickness, Parameter composition)
        {
          setThickness(thickness);
          // Slot [1] holds a clone of the argument. If cloning throws, [1] stays null and
          // setComposition fails on it.
          m_composition = new Parameter[2];
          m_composition[0] = composition;
          try
          {
              m_composition[1] = (Parameter)composition.clone();
          }
          catch(CloneNotSupportedException ex){}
          // This renames the caller's composition Parameter in place, since [0] is that same
          // object.
          setComposition(m_composition);
        }
	/**
	 * The fields stay null here, and most methods dereference them until importXML or the setters
	 * run.
	 */
	public UniformProfile()
        {
           
        }
	
        /**
	  * @return The composition at any depth (0)
	  */
	public double getComposition(double x)
        {
            // x is ignored, so every depth has the same composition.
            return m_composition[0].getValue();
        }

        
        public void setThickness(Parameter param)
        {

            m_thickness = param;
       
        }


           /**
	  *  Sets names, then sets the the composition value.
	  */
	public void setComposition(Parameter[] vals)
        {

            vals[0].setName(Profile.CompositionNames[0]);
            vals[1].setName(Profile.CompositionNames[1]);
            m_composition = vals;
        }

	/**
	  * Not incorporated into the m_Thickness
	  * @return an array of reference(s) to all parameters
	  */
	public Parameter[] getParameters()  { return m_composition; }
           

        // Object methods:

    /**
     * Clone of this object - Object class method, all derived classes of Object should override.
     * @return The cloned object and each member cloned.
     * @see Object clone
     */
     public Object clone() throws CloneNotSupportedException
     {
        UniformProfile p = (UniformProfile)super.clone();

        p.m_thickness=(Parameter)m_thickness.clone();
        // An array clone is shallow, so each composition Parameter is cloned as well, like
        // m_thickness.
        p.m_composition=m_composition.clone();
        for(int i=0;i<p.m_composition.length;i++)
            p.m_composition[i]=(Parameter)m_composition[i].clone();

        return p;

     }
        
	/**
	  * The type string of this profile
	*/
	public String getProfileType()
        {
            return Profile.ProfileTypes[0];
        }
	/**
	  * The dimension of the profile
	  */
	public int getSize()
        {
            return 2;
        }

        public ImageIcon getFormulae()
        {
            return Handler.instance().getImage("uniform_profile.gif");
            
        }
	 public Element exportXML()
     {
            Element root = new Element("profile");

            root.addContent(new Element("profile_type").setText("UniformProfile"));
            root.addContent(m_thickness.exportXML());

            Element composition = new Element("composition");
            // Only [0] is written. importXML fills both slots from that one node, so they come
            // back equal.
            composition.addContent(m_composition[0].exportXML());
            root.addContent(composition);

            return root;

     }

     public boolean importXML(Element root)
     {
         boolean ok = true;
         try
         {
             // getChild looks at direct children only, so this takes the thickness "parameter",
             // not the one nested under "composition".
             Element node = root.getChild("parameter");
             
             m_thickness = new Parameter(node.getChildTextTrim("name"));
             m_thickness.importXML(node);

             // If any lookup fails, the method returns false with the fields assigned so far
             // already replaced.
             m_composition = new Parameter[2];
             node = root.getChild("composition").getChild("parameter");
             m_composition[0] = new Parameter(Profile.CompositionNames[0]);
             m_composition[0].importXML(node);
             m_composition[1] = new Parameter(Profile.CompositionNames[1]);
             m_composition[1].importXML(node);
               

         }
         catch(Exception ex) { ok=false; }
         
         return ok;
     }

}
