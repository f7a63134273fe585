package lordano.core.Ellipsometry;

import javax.swing.ImageIcon;

import org.jdom.Element;

import lordano.core.Math.Parameter;

/**
 * The Profile interface sets the standard for all concrete profiles.
 * Profiles use two compositions: start and end.
 */
public interface Profile extends Cloneable {
  /** Labels for the 2 compositions */
  public final static String[] CompositionNames = { "Co","Cd" };

  /** Labels for the different Profile types. */
  public final static String[] ProfileTypes =
      { "Uniform", "Linear", "Gaussian","Polynomial" };


  /**
   * Returns the composition at the layer thickness passed.
   *
   * @param thickness double Where on (0-start) thickness range the plane is cutting.
   * @return double The composition
   */
  public double getComposition(double thickness);

  /**
   * Set the thickness to the value of the passed Parameter
   * @param t Parameter
   */
  public void setThickness(Parameter t);

  /**
   * Set the composition values to this.
   * @param p Parameter[]  An array of parameters p0=composition at C(0)
   *  p1=composition at C(thickness)
   */
  public void setComposition(Parameter[] p);



  /**
     * Return the Parameters of this profile
     * @return Parameter[]
     */
    public Parameter[] getParameters();

  /**
   * Returns the profile type as a String
   * @return String One of [Uniform, Linear, Gaussian, Polynomial]
   */
  public String getProfileType();


  /**
   * Returns the size of this profile.
   * @return int An integer: the two composition points plus any coefficients.
   */
  public int getSize();



  /**
   * Return the IamgeIcon representing the formulae
   * @return ImageIcon
   */
  public ImageIcon getFormulae();

  /**
   * Exports the profile as an XML element to persist
   * @return Element
   */
  public Element exportXML();

  /**
   * Imports the profile from an XML element
   * @param profile Element
   * @return boolean True if the import worked, false otherwise.
   */
  public boolean importXML(final Element profile);

  /**
   * Clones this profile
   * @return Object
   * @throws CloneNotSupportedException
   */
  public Object clone() throws CloneNotSupportedException;
}
