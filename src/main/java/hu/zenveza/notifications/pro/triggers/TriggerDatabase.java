/*
 * Keeps trigger rows in an SQLite table and runs the queries that create, match, apply, release,
 * export and import them. Instances share one static database handle: getWritableDatabase takes a
 * reference on it and counts it per instance, and most methods pair that call with closeDatabase,
 * so the handle really closes only when its last reference is released. queryAll keeps its
 * reference for the returned cursor until close() is called. applyReadout writes an active string
 * into rows that match a caller's SQL clause, and consumeActive later clears rows that stopped
 * matching. dumpTable writes the text format that importTriggers parses.
 */
package hu.zenveza.notifications.pro.triggers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class TriggerDatabase extends SQLiteOpenHelper {
	//shared between all instances
	private static SQLiteDatabase database = null;
	//references this instance holds on it: one while a method runs, and one for the cursors of queryAll until close()
	private int references = 0;
	private String tag = this.getClass().getSimpleName();
	/**
	 * Names of the dumped cells in dumpTable order, from status through summary; importTriggers
	 * stores cell k under columnNames[k], so this order must match that export.
	 */
	private String[] columnNames = new String[]{"status","wifi","bt","time","power","plug","notification","day","settings","summary"};
	/**
	 * Parallel to columnNames: true where the imported cell is parsed as an int (status and
	 * summary), false where it is stored as text.
	 */
	private boolean[] shouldBeIntegers = new boolean[]{true,false,false,false,false,false,false,false,false,true};
	/**
	 * Version 3 is compared with the stored version, and onUpgrade runs when the file on the
	 * device is older.
	 */
	public TriggerDatabase(Context context) {
		super(
				context,		// context
				"triggers.db", 		// name
				null,    	// factory
				3        	// version
		);
	}

	/**
	 * readRow reads by position and onUpgrade copies with SELECT *, so the column order here must
	 * stay fixed, with easy last.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE triggers ( id INTEGER PRIMARY KEY, sort INTEGER" +
				",status INTEGER" +
				",wifi TEXT" +
				",bt TEXT" +
				",time TEXT" +
				",power TEXT" +
				",plug TEXT" +
				",notification TEXT" +
				",day TEXT" +
				",settings TEXT" +
				",summary INTEGER" +
				",active TEXT" +
				",easy INTEGER" +
				")");
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A leftover triggers_old means an earlier upgrade stopped after renaming; it is renamed
		// back. When triggers already exists or triggers_old does not, the rename throws and is
		// ignored.
		try{	//this is here to clean up a previously failed upgrade
			db.execSQL("ALTER TABLE triggers_old RENAME TO triggers");
		}catch (Exception e){}	//that means no upgrade had failed, so we can clean up and go ahead
		db.execSQL("DROP TABLE IF EXISTS triggers_old");

		boolean oldExist = false;
		try{
			// Fails and leaves oldExist false when there is no triggers table, for example on a
			// partially created database.
			db.execSQL("ALTER TABLE triggers RENAME TO triggers_old");
			oldExist = true;
		}catch (Exception e){}
		onCreate(db);
		if (oldExist){
			try {
				// The extra 1 fills the appended easy column, so this copy works only when the old
				// table has exactly one column fewer than the new one. Otherwise the SQLException
				// is printed and the old rows are dropped with triggers_old below.
				db.execSQL("INSERT INTO triggers SELECT *,1 FROM triggers_old");	//easy gets 1 but if there is no line, wont throw
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		db.execSQL("DROP TABLE IF EXISTS triggers_old");
	}

	//creates an empty one to place at end
	public long insert(){
		return insert(null);
	}
	//creates an empty one if null is passed
	public long insert(Trigger trigger){
		return insert(trigger,false);
	}
	/**
	 * A new or reopened handle from super carries its own reference, and an open one gains a
	 * reference through acquireReference. In both cases this instance's count goes up, so each
	 * call needs a matching closeDatabase or close().
	 */
	public SQLiteDatabase getWritableDatabase(){
		if (database == null || !database.isOpen()){
			database = super.getWritableDatabase();
		}else{
			database.acquireReference();
		}
		references++;
		return database;
	}
	//creates an empty one if null is passed; places it at end if sort is negative or forced. Returns ID or -1
	public long insert(Trigger trigger,boolean forceLastSort){
		SQLiteDatabase db = getWritableDatabase();
		if (trigger == null){
			trigger = new Trigger();
		}
		// New position is the largest sort plus one, or 1 on an empty table; for stored sorts 3
		// and 7 the trigger gets 8. The caller's Trigger object is changed.
		if (trigger.sort < 0 || forceLastSort){
			trigger.sort = 1;
			Cursor cursor = db.rawQuery("SELECT sort FROM triggers ORDER BY sort DESC LIMIT 1", null);
			if (cursor.moveToFirst()){
				trigger.sort = cursor.getInt(0) + 1;
			}
			cursor.close();
		}
		// SQLiteDatabase.insert gives the new row ID, or -1 when the insert fails.
		long out = db.insert("triggers", null, trigger.toContentValues());
		closeDatabase();
		return out;
	}

	//reads the first row of the cursor as an entry. Always closes the cursor
	public static Trigger readFirst(Cursor cursor){
		Trigger out = new Trigger();
		if (cursor.moveToFirst()){
			out = readRow(cursor);
		}
		cursor.close();
		return out;
	}

	/**
	 * Reads columns by position in table order. The column-count checks let shorter projections
	 * stop early: getEasySummary's 10 columns end after day, and a 12-column row ends after
	 * summary.
	 */
	public static Trigger readRow(Cursor cursor) {
		Trigger out = new Trigger();
		out.id = cursor.getLong(0);
		out.sort = cursor.getInt(1);
		out.status = cursor.getInt(2);
		out.wifi = cursor.getString(3);
		out.bt = cursor.getString(4);
		out.time = cursor.getString(5);
		out.power = cursor.getString(6);
		out.plug = cursor.getString(7);
		out.notification = cursor.getString(8);
		out.day = cursor.getString(9);
		if (cursor.getColumnCount() <= 10 ){
			return out;
		}
		out.settings = cursor.getString(10);
		out.summary = cursor.getInt(11);
		if (cursor.getColumnCount() <= 12 ){
			return out;
		}
		out.active = cursor.getString(12);
		return out;
	}

	public Trigger findById(long id){
		SQLiteDatabase db =getWritableDatabase();
		// An unknown id yields the blank Trigger from readFirst.
		Trigger out = readFirst(db.rawQuery("SELECT * FROM triggers WHERE id="+id, null));
		closeDatabase();
		return out;
	}
	//db comes from caller
	private long querySort(SQLiteDatabase db, long id) {
		// A missing id reads as sort 0.
		long out = 0;
		Cursor cursor = db.rawQuery("SELECT sort FROM triggers WHERE id="+id,null);
		if (cursor.moveToFirst()){
			out = cursor.getInt(0);
		}
		cursor.close();
		return out;
	}
	/**
	 * Uses the caller's handle and does not change the reference count.
	 */
	public void updateSort(SQLiteDatabase db, long id, long sort) {
		ContentValues values = new ContentValues();
		values.put("sort",sort);
		db.update("triggers",values,"id="+id,null);
	}
	public void swapSort(long id1, long id2) {
		SQLiteDatabase db = getWritableDatabase();
		// Both sorts are read before either write, so the second update does not see the first's
		// new value; with sorts 2 and 5 the rows end up with 5 and 2.
		long sort1 = querySort(db,id1);
		long sort2 = querySort(db,id2);
		updateSort(db,id1,sort2);
		updateSort(db,id2,sort1);
		closeDatabase();
	}
	/**
	 * Calls close on the shared handle once for every reference this instance holds. When the
	 * handle's own count reaches zero it reports not open and the static field is cleared.
	 */
	public synchronized void close(){
		while (database != null && references > 0){
			database.close();
			references--;
			if (!database.isOpen()){
				database = null;
			}
		}
		references = 0;
		if (database == null){	//another instance may still be using the shared handle
			super.close();
		}
	}
	//id is aliased as _id for cursor adapters
	public Cursor queryAll() {
		if (database == null || references == 0){
			database = getWritableDatabase();
		}
		Cursor out;
		try{
			out = database.rawQuery("SELECT *,id as _id FROM triggers ORDER BY sort ASC", null);
		}catch (Exception e){
			// On a failed query the reference is released, the handle reopened and the query tried
			// once more; a second failure propagates.
			database.close();
			references--;
			database = getWritableDatabase();
			out = database.rawQuery("SELECT *,id as _id FROM triggers ORDER BY sort ASC", null);
		}
		return out;
	}

	public void update(Trigger trigger) {
		// The caller's Trigger is changed too, and every column in toContentValues is overwritten
		// for that id.
		trigger.easy = false;	//if it was edited, its not easy
		getWritableDatabase().update("triggers", trigger.toContentValues(), "id="+trigger.id,null);
		closeDatabase();
	}
	public void deleteById(long id) {
		getWritableDatabase().delete("triggers","id="+id,null);
		closeDatabase();
	}
	public void deleteEasy() {
		// The bare column as a WHERE clause matches rows where easy is nonzero; rows with easy
		// NULL or 0 stay.
		getWritableDatabase().delete("triggers","easy",null);
		closeDatabase();

	}
	/**
	 * Releases one reference. Exceptions from close are ignored, but the count still drops so it
	 * stays paired with getWritableDatabase.
	 */
	private void closeDatabase() {
		if (database == null){
			return;
		}
		try {database.close();} catch (Exception e){}
		references--;
		if (!database.isOpen()){	//closed only when no cursor or other instance still uses it
			database = null;
		}
	}
	public void deleteEmpty() {
		// Only SQL NULLs count as empty here, so a row with an empty string in any listed column
		// is kept; status, summary and active are not checked.
		getWritableDatabase().delete("triggers","settings is null and wifi is null and bt is null and time is null and day is null and power is null and plug is null and notification is null ",null);
		closeDatabase();
	}

	public void setStatus(long id, int status) {
		SQLiteDatabase db =getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Disabling also clears active, so a switched-off trigger no longer counts as applied.
		if (status == 0){
			values.put("active",(String)null);
		}
		db.update("triggers",values,"id="+id,null);
		closeDatabase();
	}
	public void setSummary(long id, int summary) {
		SQLiteDatabase db =getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("summary", summary);
		db.update("triggers",values,"id="+id,null);
		closeDatabase();
	}

	/**
	 * Builds one aggregate row over triggers that are enabled with abs(status) 2, enabled with
	 * abs(status) 1 and not active, or currently active. Each condition column becomes a marker
	 * letter when any such row has a value there. The three leading zeros fill id, sort and status
	 * so readRow lines up.
	 */
	public Trigger getEasySummary() {
		SQLiteDatabase db = getWritableDatabase();
		return readFirst(db.rawQuery("SELECT 0,0,0,CASE WHEN count(wifi)>0 THEN 'w' ELSE null END,CASE WHEN count(bt)>0 THEN 'b' ELSE null END,CASE WHEN count(time)>0 THEN 't' ELSE null END,CASE WHEN count(power)>0 THEN 'w' ELSE null END,CASE WHEN count(plug)>0 THEN 'p' ELSE null END,CASE WHEN count(notification)>0 THEN 'n' ELSE null END,CASE WHEN count(day)>0 THEN 'd' ELSE null END FROM triggers WHERE ABS(status)=2 OR (ABS(status)=1 AND IFNULL(active,'')='') OR IFNULL(active,'')!=''",null));
	}

	/**
	 * The clause is raw SQL inserted into both statements. Rows are collected in sort order, and a
	 * row with negative status ends collection after its own value is added.
	 */
	public List<String> consumeActive(String clause) {
		LinkedList<String> out = new LinkedList<String>();
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return out;
		}
		Cursor cursor = db.rawQuery("SELECT status,active FROM triggers WHERE ABS(status)=2 AND IFNULL(active,'')!='' AND NOT ("+clause+") ORDER BY sort ASC",null);
		while (cursor.moveToNext()){
			String active = cursor.getString(1);
			if (active != null){
				out.add(active);
			}
			if (cursor.getInt(0)<0){
				break;
			}
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("active",(String)null);
		// Clears every active row not matching the clause, whatever its status and including rows
		// after the break. With sorted rows A(2), B(-2), C(2), the list holds A and B, while C is
		// cleared without being returned.
		db.update("triggers",values,"id in (SELECT id FROM triggers WHERE IFNULL(active,'')!='' AND NOT ("+clause+"))",null);
		closeDatabase();
		return out;
	}

	//marks matching triggers active and returns their settings
	public List<String> applyReadout(String clause, String[] newReadout) {
		LinkedList<String> out = new LinkedList<String>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT status,settings,summary,id,active FROM triggers WHERE status!=0 AND "+(newReadout == null ? "active NOT LIKE '%readout=1'" : "IFNULL(active,'')=''")+" AND "+clause+" AND coalesce(wifi,bt,day,power,plug,notification,time,'')!='' ORDER BY sort ASC"
				,null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false){
			String settings = cursor.getString(1);
			if (settings == null){
				settings = "";
			}
			ContentValues cv = new ContentValues();
			if (newReadout != null){
				// For each settings element starting with triggerKeys[k] and "=", the new active
				// value gets that key with newReadout[k], so newReadout must be at least as long
				// as triggerKeys. Settings holding keys 0 and 2 give "key0=r0,key2=r2".
				String[] elements = settings.split(",");
				String newvalue = "";
				for (String element : elements) {
					for (int k = 0; k < TriggerHelper.triggerKeys.length; k++) {
						if (element.startsWith(TriggerHelper.triggerKeys[k]+"=")){
							newvalue += (newvalue.isEmpty() ? "" : ",")+TriggerHelper.triggerKeys[k]+"="+newReadout[k];
						}
					}
				}
				if (newvalue.isEmpty()){
					// A row whose settings name no key still gets a non-empty active value, so it
					// counts as applied.
					newvalue = "on=1";
				}
				cv.put("active",newvalue);
			}else{
				cv.put("active",cursor.getString(4)+",readout=1");
			}
			db.update("triggers",cv,"id="+cursor.getLong(3),null);
			// A summary of -1 or less means none. Settings "x" with summary 3 are returned as
			// "x,summary=3". In readout mode a summary makes the result null, and out != null then
			// blocks further adds.
			if (cursor.getInt(2) > -1){
				settings +=(settings.isEmpty() ? "" : ",") + "summary="+cursor.getInt(2);
				if (newReadout == null){
					out = null;
				}
			}
			if (!settings.isEmpty() && out != null){
				out.add(settings);
			}
			// The row's update and output happen before this check, so the negative-status row
			// itself is still applied.
			if (cursor.getInt(0)<0){	//negative status stops processing
				break;
			}else{
				cursor.moveToNext();
			}
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	/**
	 * Treats time as a 5-character time at positions 1 to 5, optionally followed by a second one
	 * at positions 7 to 11. Times are compared as strings, so now must use the same zero-padded
	 * form. Later times get prefix "0:" and others "1:", so MIN picks the next time today, else
	 * the earliest one.
	 */
	public String getNextTime(String now) {
		SQLiteDatabase db = getWritableDatabase();
		// With now "12:00" and status 2, time "08:00" plus "18:00" gives a "1:08:00" and b
		// "0:18:00", so the result is "0:18:00". Rows with abs(status) 1 use only their first
		// time; no qualifying rows give null.
		Cursor cursor = db.rawQuery(
				"SELECT MIN(MIN(a,b)) FROM (SELECT CASE WHEN SUBSTR(time,1,5)>'"+now+"' THEN '0:'||SUBSTR(time,1,5) ELSE '1:'||SUBSTR(time,1,5) END AS a,CASE WHEN LENGTH(time)<7 OR ABS(status)=1 THEN '9:99:99' WHEN SUBSTR(time,7,5)>'"+now+"' THEN '0:'||SUBSTR(time,7,5) ELSE '1:'||SUBSTR(time,7,5) END AS b FROM triggers WHERE time IS NOT NULL AND (ABS(status)=2 OR (ABS(status)=1 AND IFNULL(active,'')='')))"
				,null);
		String out = null;
		if (cursor.moveToFirst()){
			out = cursor.getString(0);
		}
		if (out != null && out.equals("9:99:99")){
			out = null;
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	public String describe() {
		// Result reads active/enabled/total, for example "Triggers: 1/3/5".
		String out = "Triggers: ";
		SQLiteDatabase db =getWritableDatabase();
		String query = "SELECT COUNT(id) FROM triggers WHERE IFNULL(active,'')!=''";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()){
			out += cursor.getInt(0) + "/";
		}
		cursor.close();
		query = "SELECT COUNT(id) FROM triggers WHERE status!=0";
		cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()){
			out += cursor.getInt(0) + "/";
		}
		cursor.close();
		query = "SELECT COUNT(id) FROM triggers";
		cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()){
			out += cursor.getInt(0);
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	public boolean hasEasyMatching(String clause) {
		// The clause is raw SQL joined with AND, so it must be a complete boolean expression.
		String sql = "easy AND "+clause;
		SQLiteDatabase db =getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT count(id) FROM triggers WHERE "+sql,null);
		boolean out = false;
		if (cursor.moveToFirst() && cursor.getInt(0) > 0){
			out = true;
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	public int getEasyScore(int defaultScore) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT summary,plug FROM triggers WHERE easy AND summary>-1 AND (IFNULL(bt,'')!='' OR IFNULL(plug,'')!='')",null);
		int out = defaultScore;
		if (cursor.moveToFirst()){
			// A row without plug had 5 added by setEasySummaries, so 5 is taken off; a bt row
			// stored 45 reads back as 40. When a second row exists, its value replaces the first;
			// with no rows defaultScore is returned.
			out = cursor.getInt(0) - (cursor.getString(1) == null ? 5 : 0);
		}
		if (cursor.moveToNext()){
			out = cursor.getInt(0) - (cursor.getString(1) == null ? 5 : 0);
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	public void setEasySummaries(int score) {
		//plug triggers get the score, bt triggers get the score + 5
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		// Every easy row is enabled with status 1 before summaries are set. A row with both plug
		// and bt ends with score + 5 because the bt update runs last.
		values.put("status",1);
		db.update("triggers",values,"easy",null);
		values.remove("status");
		values.put("summary",score);
		db.update("triggers",values,"easy AND IFNULL(plug,'')!=''",null);
		values.remove("summary");
		values.put("summary",score + 5);
		db.update("triggers",values,"easy AND IFNULL(bt,'')!=''",null);
		closeDatabase();
	}

	public List<String> getNotifications() {
		List<String> out = new LinkedList<String>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT notification FROM triggers WHERE IFNULL(notification,'')!='' AND (ABS(status)=2 OR (ABS(status)=1 AND IFNULL(active,'')='') OR IFNULL(active,'')!='')",null);
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false){
			// Drops the first character and lower-cases the rest; a value of one character becomes
			// an empty string.
			out.add(cursor.getString(0).substring(1).toLowerCase());
			cursor.moveToNext();
		}
		cursor.close();
		closeDatabase();
		return out;
	}

	public String dumpTable(boolean includeEasy) {
		String out = "";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM triggers"+(includeEasy ? "" : " WHERE NOT easy"),null);
		if (cursor.moveToFirst()){
			// Header is the cell count per row: the 14 table columns minus id, sort, active and
			// easy, giving [10]. An empty table gives "{}".
			out =  "["+(cursor.getColumnCount()-4)+"]";
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false){
				// Cells from status through summary, separated by "|". A NULL cell adds only its
				// separator, so it reads back as an empty cell.
				for (int k = 2 ; k < cursor.getColumnCount()-2 ; k ++){
					if (cursor.getType(k) == Cursor.FIELD_TYPE_INTEGER){
						out += (k == 2 ? "\n[" : "|")+cursor.getInt(k);
					}else if (cursor.getType(k) == Cursor.FIELD_TYPE_NULL){
						out += (k == 2 ? "\n[" : "|");
					}else{
						out += (k == 2 ? "\n[" : "|")+cursor.getString(k);
					}
				}
				out += "]";
				cursor.moveToNext();
			}
		}
		cursor.close();
		closeDatabase();
		return "{"+out+"}";
	}

	public int importTriggers(int mode, String blob) {	//mode 0=check only, 1=append, 2=replace
		SQLiteDatabase db = null;
		int cnt = 0;
		int newSort = 1;
		// Mode 0 opens nothing and only counts rows of the right width. Mode 2 deletes non-easy
		// rows before parsing; appended rows get consecutive sorts after the current maximum.
		if (mode != 0){
			db = getWritableDatabase();
			if (mode == 2){
				db.delete("triggers","NOT easy",null);
			}
			Cursor cursor = db.rawQuery("SELECT sort FROM triggers ORDER BY sort DESC LIMIT 1", null);
			if (cursor.moveToFirst()){
				newSort = cursor.getInt(0) + 1;
			}
			cursor.close();
		}
		try{
			if (blob.contains("{") == false || blob.indexOf("}")<blob.indexOf("{")){
				return 0;
			}
			// Keeps text between the first braces, then removes newlines and "[" and splits on
			// "]". Element 0 is the header count; each later element is one row.
			blob = blob.substring(blob.indexOf("{")+1, blob.indexOf("}")) ;
			if (blob.contains("[") == false|| blob.indexOf("]")<blob.indexOf("[")){
				return 0;
			}
			blob = blob.replace("\n", "");
			blob = blob.replace("[", "");
			String[] lines = blob.split("]");
			if (lines.length<2){
				return 0;
			}
			int columnCount = 0;
			try {
				columnCount = Integer.parseInt(lines[0]);
			} catch (NumberFormatException e) {
				return 0;
			}
			for (String line : lines) {
				String[] cells = line.split("\\|");
				// Rows with another cell count are skipped; the header element, having one cell,
				// is skipped this way too.
				if (cells.length==columnCount){
					if (mode != 0){
						ContentValues values = new ContentValues();
						for (int k = 0 ; k <columnCount ; k ++){
							if (shouldBeIntegers[k]){
								try {
									// An unparsable integer cell is left out of the values, so
									// that column stays NULL.
									values.put(columnNames[k], Integer.parseInt(cells[k]));
								} catch (NumberFormatException e) {
									//leave null
								}
							}else{
								values.put(columnNames[k], cells[k].isEmpty() ? null : cells[k]);
							}
						}
						values.put("sort",newSort + cnt);
						values.put("easy",0);
						db.insert("triggers","wifi",values);
					}
					cnt ++;
				}
			}
		}catch (Exception e){
		}
		if (db != null){
			closeDatabase();
		}
		return cnt;
	}

	/**
	 * Clears active on all rows, so every trigger is treated as not applied.
	 */
	public void clearActive() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("active",(String)null);
		db.update("triggers",values,null,null);
		closeDatabase();
	}
}
