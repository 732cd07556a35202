/*
 * Shares state between screens through a single instance created eagerly. Screens store the values
 * of the parameter file and the current ProcesoDTO in plain fields, and each later screen reads
 * whatever the last setter left. The instance also owns one ConfigurationUtil, loaded when the
 * class initializes, which FirmarController uses to find the device lists.
 */
package uy.ub.agesic.fd.holder;

import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.utils.OSValidator;

/**
 * Mantiene la informacion de la aplicacion entre llamados: el proceso, los parametros del archivo
 * de configuracion y la url de estadisticas propia.
 */
public class ProcesoHolder {

    /**
     * Built during class initialization, so /config.properties is loaded then; a failed load makes
     * the class itself unusable.
     */
    private static final ProcesoHolder INSTANCE = new ProcesoHolder();

    private final ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    /**
     * Starts with an empty process, so getProceso returns a usable object before any screen sets
     * one.
     */
    private ProcesoDTO proceso = new ProcesoDTO();
    private String paremeterIdentifier;
    private String paremeterPassword;
    /**
     * Stays null until the parameter file is read; DisplayFilesController copies it into the
     * process it builds.
     */
    private MetodoFirmaEnum paremeterMetodo;
    private String paremeterUrl;
    private String paremeterSistema;
    private String customUrlEstadistica;

    private ProcesoHolder() {
    }

    public static ProcesoHolder getInstance() {
        return INSTANCE;
    }

    public ConfigurationUtil getCfgUtil() {
        return cfgUtil;
    }

    /**
     * Sistema operativo en la forma de las claves por sistema de la configuracion: WIN, LIN o MAC.
     */
    public String getUserAgent() {
        // Keeps the first three characters of the operating system name, so a name shorter than
        // three characters makes substring throw.
        return OSValidator.getOperatingSystem().substring(0, 3);
    }

    public ProcesoDTO getProceso() {
        return proceso;
    }

    public void setProceso(ProcesoDTO proceso) {
        this.proceso = proceso;
    }

    public String getParemeterIdentifier() {
        return paremeterIdentifier;
    }

    public void setParemeterIdentifier(String paremeterIdentifier) {
        this.paremeterIdentifier = paremeterIdentifier;
    }

    public String getParemeterPassword() {
        return paremeterPassword;
    }

    public void setParemeterPassword(String paremeterPassword) {
        this.paremeterPassword = paremeterPassword;
    }

    public MetodoFirmaEnum getParemeterMetodo() {
        return paremeterMetodo;
    }

    public void setParemeterMetodo(MetodoFirmaEnum paremeterMetodo) {
        this.paremeterMetodo = paremeterMetodo;
    }

    public String getParemeterUrl() {
        return paremeterUrl;
    }

    public void setParemeterUrl(String paremeterUrl) {
        this.paremeterUrl = paremeterUrl;
    }

    public String getParemeterSistema() {
        return paremeterSistema;
    }

    public void setParemeterSistema(String paremeterSistema) {
        this.paremeterSistema = paremeterSistema;
    }

    public void setCustomUrlEstadistica(String customUrlEstadistica) {
        this.customUrlEstadistica = customUrlEstadistica;
    }
}
