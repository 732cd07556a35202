/*
 * Holds the string keys that the rest of the program uses to look up named values, plus one
 * mutable flag and one fixed image file name. Each key is a public static final String whose value
 * matches its own name with the PARAM_ prefix dropped, except where a comment below notes
 * otherwise. The class has no instances and no methods; callers read the constants directly.
 */
package uy.ub.agesic.fd.config;

public class AppletParams {

    //Opciones generales
	public static final String PARAM_CODIGO_SEGURIDAD = "CODIGO_SEGURIDAD";
	/**
	 * Each constant's value is the exact text used in lookups, so renaming a constant is harmless
	 * but changing its string value changes which entry every caller reads.
	 */
	public static final String PARAM_ID_TRANSACCION = "ID_TRANSACCION";
	public static final String PARAM_METODO_FIRMA = "METODO_FIRMA";
	public static final String PARAM_UPDATE_URL = "UPDATE_URL";
	/**
	 * This key and PARAM_TIPO_DOCUMENTO below both hold "TIPO_DOCUMENTO", so code using either
	 * name reads and writes the same single entry.
	 */
	public static final String PARAM_TIPO_DOCUMENTOS = "TIPO_DOCUMENTO";
	public static final String PARAM_USER_DATA = "USER_DATA";
	public static final String PARAM_DOCUMENTO_VISIBLE = "DOCUMENTO_VISIBLE";
	public static final String PARAM_LOCALE = "LOCALE";
	public static final String PARAM_USUARIO_DOCUMENTO = "USUARIO_DOCUMENTO";
	public static final String PARAM_USUARIO_DOCUMENTO_FIRMADO = "USUARIO_DOCUMENTO_FIRMADO";
	public static final String PARAM_URL_OK_POST = "URL_OK_POST";
	
	/**
	 * From here on the keys keep the PARAM_ prefix, but what each entry holds is up to the code
	 * that reads it; this class fixes only the key text.
	 */
	public static final String PARAM_TIPO_FIRMA = "TIPO_FIRMA";
	public static final String PARAM_ARCHIVO_HABILITADO = "ARCHIVO_HABILITADO";
	public static final String PARAM_VALIDAR_CODIGO_SEGURIDAD = "VALIDAR_CODIGO_SEGURIDAD";
	public static final String PARAM_TIPO_DOCUMENTO = "TIPO_DOCUMENTO";
	public static final String PARAM_AGESIC_FIRMA_WS = "AGESIC_FIRMA_WS";
	public static final String PARAM_TSA_ENABLED = "TSA_ENABLED";
	public static final String PARAM_STORE = "STORE";
	public static final String PARAM_TSA_URL = "TSA_URL";
	public static final String PARAM_TSA_USER = "TSA_USER";
	/**
	 * The key text is "TSA_PASSWORD", not "TSA_PASS", so any source supplying this value must use
	 * the longer spelling.
	 */
	public static final String PARAM_TSA_PASS = "TSA_PASSWORD";
	public static final String PARAM_OCSP_ENABLED = "OCSP_ENABLED";
	public static final String PARAM_OCSP_DEFAULT_URL = "OCSP_DEFAULT_URL";
	public static final String PARAM_CA_ROOT_VALIDATION_ENABLE = "CA_ROOT_VALIDATION_ENABLE";
	public static final String PARAM_KEYSTORE_TRUSTORE_PASS = "KEYSTORE_TRUSTORE_PASS";
	/**
	 * This key has no PARAM_ prefix, unlike its neighbours, but is used the same way as a plain
	 * lookup string.
	 */
	public static final String KEYSTORE_TRUSTORE_NAME = "KEYSTORE_TRUSTORE_NAME";

	public static final String PARAM_USER_VALIDATION_ENABLE = "USER_VALIDATION_ENABLE";
	public static final String PARAM_CRL_ENABLED = "CRL_ENABLED";
	public static final String PARAM_CRL_DEFAULT_URL = "CRL_DEFAULT_URL";
	public static final String PARAM_MTOM = "MTOM";
	public static final String PARAM_LOGGING_HANDLER = "LOGGING_HANDLER";
	public static final String PARAM_PDFSIGNATURE_APPEARANCE_ENABLED = "PDFSIGNATURE_APPEARANCE_ENABLED";
	
	/**
	 * Both timeout keys carry only a name; no unit or default is set here, so the reading code
	 * decides how the value is parsed.
	 */
	public static final String PARAM_WS_REQUEST_TIMEOUT = "WS_REQUEST_TIMEOUT";
	public static final String PARAM_WS_CONNECT_TIMEOUT = "WS_CONNECT_TIMEOUT";
    
	/**
	 * The only field that is not final, so it is shared mutable state: it starts as false and any
	 * code can reassign it at run time, affecting every later reader.
	 */
	public static Boolean ACTIVAR_P12 = false;

	public static final String PARAM_SHOW_CONTINUE = "SHOW_CONTINUE";
	public static final String PARAM_SHOW_CLOSE = "SHOW_CLOSE";
	public static final String PARAM_AUTO_CONTINUE = "AUTO_CONTINUE";
	
	/**
	 * Keys come in groups of three per device name, one each for the WIN, LIN and MAC suffixes;
	 * the LIB_ group and the unprefixed group further down are separate keys with distinct
	 * strings.
	 */
	public static final String PARAM_LIB_ALADDIN_WIN = "LIB_ALADDIN_WIN";
	public static final String PARAM_LIB_ALADDIN_LIN = "LIB_ALADDIN_LIN";
	public static final String PARAM_LIB_ALADDIN_MAC = "LIB_ALADDIN_MAC";
	
	public static final String PARAM_LIB_SAFENET_WIN = "LIB_SAFENET_WIN";
	public static final String PARAM_LIB_SAFENET_LIN = "LIB_SAFENET_LIN";
	public static final String PARAM_LIB_SAFENET_MAC = "LIB_SAFENET_MAC";

	public static final String PARAM_LIB_EPASS2003_WIN = "LIB_EPASS2003_WIN";
	public static final String PARAM_LIB_EPASS2003_LIN = "LIB_EPASS2003_LIN";
	public static final String PARAM_LIB_EPASS2003_MAC = "LIB_EPASS2003_MAC";
	
	public static final String PARAM_LIB_EPASS3003_WIN = "LIB_EPASS3003_WIN";
	public static final String PARAM_LIB_EPASS3003_LIN = "LIB_EPASS3003_LIN";
	public static final String PARAM_LIB_EPASS3003_MAC = "LIB_EPASS3003_MAC";

	/**
	 * This device name gets only WIN and LIN keys, unlike the three-suffix groups around it.
	 */
	public static final String PARAM_LIB_GEMALTO_WIN = "LIB_GEMALTO_WIN";
	public static final String PARAM_LIB_GEMALTO_LIN = "LIB_GEMALTO_LIN";
	
	public static final String PARAM_ALADDIN_WIN = "ALADDIN_WIN";
	public static final String PARAM_ALADDIN_LIN = "ALADDIN_LIN";
	public static final String PARAM_ALADDIN_MAC = "ALADDIN_MAC";
	
	public static final String PARAM_SAFENET_WIN = "SAFENET_WIN";
	public static final String PARAM_SAFENET_LIN = "SAFENET_LIN";
	public static final String PARAM_SAFENET_MAC = "SAFENET_MAC";

	public static final String PARAM_EPASS2003_WIN = "EPASS2003_WIN";
	public static final String PARAM_EPASS2003_LIN = "EPASS2003_LIN";
	public static final String PARAM_EPASS2003_MAC = "EPASS2003_MAC";
	
	public static final String PARAM_EPASS3003_WIN = "EPASS3003_WIN";
	public static final String PARAM_EPASS3003_LIN = "EPASS3003_LIN";
	public static final String PARAM_EPASS3003_MAC = "EPASS3003_MAC";
	
	public static final String PARAM_GEMALTO_WIN = "GEMALTO_WIN";
	public static final String PARAM_GEMALTO_LIN = "GEMALTO_LIN";

	public static final String PARAM_IMAGE_ORG = "IMAGE_ORG";
	public static final String PARAM_IMAGE_AGESIC = "IMAGE_AGESIC";
	public static final String PARAM_IMAGE_AGESIC_ORG_W = "IMAGE_AGESIC_ORG_W";
	public static final String PARAM_IMAGE_AGESIC_ORG_H = "IMAGE_AGESIC_ORG_H";

    public static final String FIRMAGUBUY_URL = "FIRMAGUBUY_URL";
    
    public static final String VERSION = "VERSION";
    /**
     * These three constants hold their own names as values, the same words used as suffixes in the
     * device key groups above.
     */
    public static final String WINDOWS = "WINDOWS";
    public static final String LINUX = "LINUX";
    public static final String MAC = "MAC";

    public static final String PREFERENCES = "PREFERENCES";

    /**
     * HOST, PORT, USER and PASS are bare key strings with no prefix, so their value text is
     * exactly the constant name.
     */
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String USER = "USER";
    public static final String PASS = "PASS";

    public static final String AUTORIZO_ENVIO_ESTADISTICAS = "AUTORIZO_ENVIO_ESTADISTICAS";
    public static final String YA_INGRESO_RESPUESTA_ESTADISTICAS = "YA_INGRESO_RESPUESTA_ESTADISTICAS";
    public static final String ESTADISTICAS_PENDIENTES = "ESTADISTICAS_PENDIENTES";

    /**
     * The SIGN_INC_ keys mark which parts the signature text includes, as the trailing notes say.
     */
    public static final String CUSTOMIZE_SIGNATURE = "CUSTOMIZE_SIGNATURE";             //Identifica que la imagen sea personalizada y no la estandar
    public static final String SIGN_INC_FIRMADO_POR = "SIGN_INC_FIRMADO_POR";           //Indica si se incluye firmado_por
    public static final String SIGN_INC_AUTORIDAD = "SIGN_INC_AUTORIDAD";               //Indica si se incluye autoridad
    public static final String SIGN_INC_DOCUMENTO = "SIGN_INC_DOCUMENTO";               //indica si se incluye documento
    public static final String SIGN_INC_FECHA = "SIGN_INC_FECHA";                       //indica si se incluye fecha
    public static final String SIGN_INC_FIRMA_AVAZADA = "SIGN_INC_FIRMA_AVAZADA";       //indica que se trata de firma avanzada

    public static final String PATH_DRIVER_CEDULA = "PATH_DRIVER_CEDULA";
    public static final String PATH_DRIVER_TOKEN_ABITAB = "PATH_DRIVER_TOKEN_ABITAB";
    public static final String PATH_DRIVER_TOKEN_CORREO = "PATH_DRIVER_TOKEN_CORREO";
    
    public static final String FIRMAGUBUY_ESTADISTICA_URL = "FIRMAGUBUY_ESTADISTICA_URL";
    
    public static final String IMAGE_SIGN_URI = "IMAGE_SIGN_URI";
	/**
	 * Unlike the other constants, this is a fixed file name rather than a lookup key.
	 */
	public static final String IMAGE_SIGN_NAME = "imagen-firma.png";
    
    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private AppletParams(){}

}
