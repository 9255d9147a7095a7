/*
 * Sets up the application at startup: it configures bug reporting with extra-info handling and
 * installs a factory so every new DB instance is an AppDB.
 */
package ua.quarara.mobiletrade;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSApplication;
import ua.quarara.mobiletrade.db.AppDB;

public class IBSMobileTradeApplication extends IBSApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		IBS.BugReporter.setBugSenseApiKey("YOUR_BUGSENSE_API_KEY");
		IBS.BugReporter.setBugReportExtraInfoHandler(App.bugReportExtraInfoHandler);
		
		DB.setFactory(new DB.DBFactory()
		{
			@Override
			public DB newInstance()
			{
				return new AppDB();
			}
		});
	}
}
