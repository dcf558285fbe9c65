/*
 * Static logger that prefixes each message with the caller's file and line and writes it to
 * Android's Log, falling back to standard output or a printed stack trace when android.util.Log
 * cannot be loaded. init must run first: it sets the tag from the package name and turns debug and
 * thread-id output off, so debug lines appear only after setForceDebugLog(true). All state is
 * static and shared by every caller.
 */
package jp.co.evrevan.framework;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.evrevan.framework.util.FrameworkUtility;

/**
 * log std.
 *
 */
public class DLog	{

	/**
	 * Null until init or setAppname runs; a package "a.b" gives the tag "a.b_log".
	 */
	private static String tag;
	private static boolean enable_force_debug_log;
	private static boolean enable_print_stacktrace_by_debug;
	private static boolean enable_print_threadid;

	public static void init(Context context) {
        tag = "default_log";
        setAppname( context.getPackageName());
    	setForceDebugLog(false);
    	setPrintThreadId(false);
    }
    public static void setAppname( String name )	{
        tag = name + "_log";
    }

	public static void info( String log_string )	{
		String	msg = _make_message(log_string);
		try	{
			Log.i(tag,msg);
		} catch( java.lang.NoClassDefFoundError e )	{
			System.out.println(msg);
		}
	}

	// デバッグ文字列出力
	public static void setForceDebugLog( boolean f )	{
		enable_force_debug_log = f;
	}

	public static void setPrintThreadId( boolean z )	{
		enable_print_threadid = z;
	}

	public static void debug( String log_string ) { _debug(log_string); }

	public static void debug( byte [] data ) {
		String log_string = FrameworkUtility.hexString(data, true);
		_debug(log_string);
	}

	/**
	 * Each non-null element becomes its own debug line with its own caller prefix; null elements
	 * are skipped.
	 */
	public static void debug( ArrayList<?> data ) {
		for( Object v : data )	{
			if(null == v) continue;
			_debug( v.toString() );
		}
	}

	public static void debug( int i )	{
		debug("" + i );
	}

	private static void _debug( String log_string )	{
		// Returns before building the message, so disabled debug calls skip the stack walk.
		if( !enable_force_debug_log ) return;
		String msg = _make_message(log_string);
		try	{
			Log.d(tag,msg);
		} catch( java.lang.NoClassDefFoundError e )	{
			System.out.println(msg);
		}
		if( enable_print_stacktrace_by_debug ) printStackTrace();
	}
	public static void printStackTrace( )	{
		(new Throwable()).printStackTrace();
	}

	public static void error( String log_string )	{
		try	{
			log_string = _make_message(log_string);
			Log.e(tag,log_string);
		} catch( java.lang.NoClassDefFoundError e )	{
			// Off-device the message is printed as an exception stack trace, so it lands on
			// standard error along with the call path.
			Exception exception = new Exception(log_string);
			exception.printStackTrace();
		}
	}
	public static void error( Exception exception ) {
		try	{
			Log.e(tag, "", exception );
		} catch( java.lang.NoClassDefFoundError e )	{
			exception.printStackTrace();
		}
	}
	private static String _make_message( String log_string )	{
		if(log_string == null ) log_string = "";

		StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
		String current_method = stackTrace[0].getClassName();
		// log関数のあるところまでのスタックを無視する
		for(StackTraceElement e:stackTrace)	{
			StringBuilder sb = new StringBuilder();
			String className = e.getClassName();

			if(className.equals(current_method)) continue;
			if(className.equals("java.lang.reflect.Method")) continue;

			if( enable_print_threadid ) sb.append("[").append(Thread.currentThread().getId()).append("]");
			sb.append("[").append(e.getFileName()).append(":").append(e.getLineNumber()).append("] ");
			sb.append(log_string);
			return sb.toString();
		}
		return log_string;
	}
}
