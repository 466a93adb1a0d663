/*
 * Stand-in for the dialog engine (not part of this project): reads a text file of the files folder into
 * a one-row set (column CONTENT) kept under its id, or with action "save" writes the data to it.
 */
package nl.evlavel.cheyenne.engine.components;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class Textfile
{
  private final DialogRequest request;
  private String id;
  private String filename;
  private String action;
  private String data = "";

  public Textfile(DialogRequest request)
  {
    this.request = request;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setFilename(String filename)
  {
    this.filename = filename;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public void start() {}

  public void setData(String data)
  {
    this.data = data;
  }

  public void finish()
  {
    Path file = request.files().toPath().resolve(filename);
    try {
      if ("save".equalsIgnoreCase(action)) {
        Files.createDirectories(file.getParent());
        Files.writeString(file, data, StandardCharsets.UTF_8);
      } else if (id != null) {
        List<Map<String, String>> rows = new ArrayList<>();
        if (Files.isRegularFile(file))
          rows.add(Map.of("CONTENT", Files.readString(file, StandardCharsets.UTF_8)));
        request.putSet(id, rows);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
