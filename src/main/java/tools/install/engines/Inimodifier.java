/*
 * Loads an INI file into an ordered map from each section name to its raw lines, lets callers
 * append lines to a section, and writes the whole map back with flush(). Lines before the first
 * header belong to the section "", which flush() writes first and without a header. A missing file
 * starts with only that section, and flush() creates the file.
 */
package tools.install.engines;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adds lines to the sections of an INI file. The section "" is the part before the first section.
 */
public class Inimodifier
{
    private File fFile;
    /**
     * LinkedHashMap keeps the sections in file order, so flush() writes them back as they were
     * read, with new sections after them.
     */
    private Map<String, List<String>> sections = new LinkedHashMap<String, List<String>>();

    public Inimodifier(String file) throws InstallCriticalException
    {
        fFile = new File(file);
        List<String> section = new ArrayList<String>();
        sections.put("", section);
        try
        {
            if(fFile.exists())
            {
                for(String line : Files.readAllLines(fFile.toPath(), StandardCharsets.UTF_8))
                {
                    String trimmed = line.trim();
                    // A trimmed line such as "[Other]" starts the section Other, while a "[" with
                    // no "]" after it stays an ordinary line.
                    if(trimmed.startsWith("[") && trimmed.indexOf(']') > 0)
                    {
                        section = new ArrayList<String>();
                        sections.put(trimmed.substring(1, trimmed.indexOf(']')), section);
                    }
                    else
                    {
                        // The line is kept untrimmed, so flush() writes it back unchanged.
                        section.add(line);
                    }
                }
            }
        }
        catch(IOException e)
        {
            throw new InstallCriticalException("Could not read " + file + ": " + e, "8");
        }
    }

    /** Adds the line at the end of the section, starting the section at the end when it is new */
    public void appendcontent(String section, String line)
    {
        if(!sections.containsKey(section))
            sections.put(section, new ArrayList<String>());
        sections.get(section).add(line);
    }

    public void flush() throws InstallCriticalException
    {
        List<String> lines = new ArrayList<String>();
        for(Map.Entry<String, List<String>> section : sections.entrySet())
        {
            if(!section.getKey().equals(""))
                lines.add("[" + section.getKey() + "]");
            lines.addAll(section.getValue());
        }
        try
        {
            Files.write(fFile.toPath(), lines, StandardCharsets.UTF_8);
        }
        catch(IOException e)
        {
            throw new InstallCriticalException("Could not write " + fFile + ": " + e, "8");
        }
    }
}
