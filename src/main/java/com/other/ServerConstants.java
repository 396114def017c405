package com.other;

/**
* Mostly common constants
*/
public class ServerConstants
{
    /**
     * Product wide names and pages; fields are public and not final, so they can be changed at run
     * time.
     */
    public static boolean PASSIT                = false;
    public static String  JARFILENAME           = "fit.jar";
    public static String  INSTALLPAGE           = "com.other.FitInstall";
    public static String  DEFAULTPAGE           = "com.other.SelroriaLogin";
    public static String  MAINPAGE              = "com.other.MainMenu";
    public static String  PRODNAME              = "FIT";
    public static String  PRODURL               = "http://www.product-site.example/";
    public static String  PRODVERSION           = "<font size=-3><A class=fbtlink href=\"http://www.product-site.example/\">FBT <SUB sVersion>: <SUB VERSION></A></font>";
    public static String  BUGS                  = "items";
    public static String  SUPPORTURL            = "http://www.product-site.example/support/faq.html";
    // the track template a new install starts with; empty lets the install wizard ask
    public static String  CHOOSETEMPLATE        = "";
    // set by a program that builds its own instances, so they are not initialised twice
    public static boolean DUPLICATECHECK        = false;
    // set when the server runs under a JUnit test
    public static boolean JUNIT                 = false;
}
