/*
 * Keeps the running Application instance in a static field, so static helpers anywhere can reach
 * the app context, resources, string resources and default shared preferences. Every accessor
 * needs onCreate to have run first; before that the field is null.
 */
package ua.quarara.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/** Класс синглтон.
 */
public class IBSApplication extends Application {

	private static IBSApplication singleton;
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set only after super.onCreate, so getInstance returns null until this line runs.
        singleton = this;
    }

    public static IBSApplication getInstance(){
        return singleton;
    }

    /** Контекст приложения.
     */
    public static Context getGlobalAppContext(){
        return singleton.getApplicationContext();
    }
    
    /** Для доступа к ресурсам приложения.
     */
    public static Resources getGlobalResources(){
        return singleton.getResources();
    }
    
    /** Возвращает строковой ресурс приложения.  
     */    
    public static String getResString(int resId){
        return singleton.getResources().getString(resId);
    }

    public static SharedPreferences getDefaultSharedPreferences(){
        // Reads the application's default preferences file, so all callers share the same storage.
        return PreferenceManager.getDefaultSharedPreferences(singleton.getApplicationContext());
    }
}
