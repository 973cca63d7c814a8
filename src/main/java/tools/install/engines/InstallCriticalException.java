package tools.install.engines;

/**
 * An error that stops an installation. It carries a message id and a message text.
 */
public class InstallCriticalException extends Exception
{
    private String sMessageID;

    public InstallCriticalException(String text, String messageID)
    {
        super(text);
        sMessageID = messageID;
    }

    public String getMessageID()
    {
        return sMessageID;
    }

    public String getMessageText()
    {
        return getMessage();
    }
}
