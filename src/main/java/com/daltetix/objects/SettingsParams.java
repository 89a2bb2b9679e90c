/*
 * Plain holder for settings values whose fields start at null or -1; the Boolean fields are boxed
 * so they can hold null besides true and false.
 */
package com.daltetix.objects;

public class SettingsParams {

    public String gender = null;

    public int searchDistance = -1;

    public int ageMin = -1;
    public int ageMax = -1;

    public Boolean showMen = null;
    public Boolean showWomen = null;

    public Boolean notificationsOnMatch = null;

    public String lifestyleRange = null;
    public String professionRange = null;

}
