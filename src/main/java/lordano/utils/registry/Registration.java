/*
 * Holds a serializable registration record with identity strings, a password and hint, two flags
 * and two integer codes. The static constants define release-level codes 0 to 5 with matching
 * names, plus three measurement-mode codes. Each setter stores its value without checks. The
 * password dialogs read the user name, company, password and hint.
 */
package lordano.utils.registry;

import java.io.Serializable;

public class Registration implements Serializable{

    //  added for serializable file
  static final long serialVersionUID = 4989119880399781215L;

    //  Release Levels
  public static final int BASIC          = 0;
  public static final int STANDARD       = 1;
  public static final int ADVANCED       = 2;
  public static final int IMAGING        = 3;
  public static final int ADVANCED_IMAGING = 4;
  public static final int ENTERPRISE     = 5;

  /**
   * Indexed by the level constants above; for example, ENTERPRISE (5) maps to "Enterprise_Level".
   */
  public static final String [] Feature_Level  =
                                              {"Entry_Level",
                                               "Standard_Level",
                                               "Advance_Level",
                                               "Imaging",
                                               "Advanced Imaging",
                                               "Enterprise_Level"};

  /**
   * A separate code set whose values 0 to 2 overlap BASIC through ADVANCED, so an int alone does
   * not say which set it belongs to.
   */
  public static final int REFLECTANCE     = 0;
  public static final int ELLIPSOMETRY    = 1;
  public static final int REFLECTANCE_ELLIPSOMETRY = 2;

  private String          m_computerName;
  private String          m_userName;
  private String          m_companyName;
  private String          m_email;
  private String          m_password;
  private String          m_hint;

  private boolean passwordEnabled = false;
  private boolean m_evaluation = false;

  /**
   * The defaults are STANDARD (1) and ADVANCED (2). The setters accept any int, so only values 0
   * to 5 can safely index Feature_Level.
   */
  private int version = STANDARD;
  private int m_level = ADVANCED;

  public void setVersion(int new_version){version =  new_version;}
  public int getVersion(){return version;}

  public void setLevel(int new_level){m_level =  new_level;}
  public int getLevel(){return m_level;}

  public void setComputerName(String name){m_computerName = name;}
  public String getComputerName(){return m_computerName;}

  public void setUserName(String name){m_userName = name;}
  public String getUserName(){return m_userName;}

  public void setCompanyName(String name){m_companyName = name;}
  public String getCompanyName(){return m_companyName;}

  public void setEmail(String name){m_email = name;}
  public String getEmail(){return m_email;}

  public void setPassword(String pswd){m_password = pswd;}
  public String getPassword(){return m_password;}

  public void setHint(String hint){m_hint = hint;}
  public String getHint(){return m_hint;}

  public void setPasswordEnabled(boolean state) {passwordEnabled = state;}
  public boolean isPasswordEnabled() {return passwordEnabled;}

  public void setEvaluation(boolean state) {m_evaluation = state;}
  public boolean isEvaluation() {return m_evaluation;}

} // End of Registration class
