/*
 * Serializable holder for one code string, fixed at construction and read back through getCode.
 */
package lordano.utils.registry;

public class ActivationCode
	implements java.io.Serializable{

			private String m_code;
			private static final long serialVersionUID = 3188671495512304286L;

			public ActivationCode(String code){
				m_code = code;
			}

			public String getCode(){
				return m_code;
			}
}
