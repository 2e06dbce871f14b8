/*
 * Exposes build revision constants as interface fields: a number, its text form, date strings and
 * a millisecond timestamp.
 */
package client.cassa.svn;

@SuppressWarnings({"unused", "SimpleDateFormat"})
public interface SvnRevision
{
	int SVN_REV = 7932;
	String SVN_REV_STR = "7932";
	String SVN_REV_DATE = "2026-09-02";
	String SVN_REV_DATE_TIME = "2026-09-02 13:38:15";
	long SVN_REV_STAMP = 1788349095375L;
}
