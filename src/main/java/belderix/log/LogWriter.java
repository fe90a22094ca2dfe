/*
 * Lazily creates one shared LogWriter with double-checked locking; the volatile field makes a
 * fully built instance visible to threads that skip the lock.
 */
package belderix.log;

public class LogWriter
{
    private volatile static LogWriter  instance ;

    private LogWriter()
    {


    }

    //双层锁校验
    public static LogWriter getInstance()
    {
        if(instance==null)
        {
            synchronized (LogWriter.class)
            {
                if(instance==null)
                {
                    instance=new LogWriter();
                }
            }
        }
        return instance;
    }

    public void write(String log_msg){


    }
}
