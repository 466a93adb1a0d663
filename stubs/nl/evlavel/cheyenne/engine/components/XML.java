/*
 * Stand-in for the dialog engine (not part of this project): with action "read" puts the text of a
 * file: URI into the variable named by the id; with action "write" writes the appended text to it.
 */
package nl.evlavel.cheyenne.engine.components;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.evlavel.cheyenne.engine.DialogRequest;

public class XML
{
  private final DialogRequest request;
  private final StringBuilder text = new StringBuilder();
  private String action;
  private String id;
  private String uri;

  public XML(DialogRequest request)
  {
    this.request = request;
  }

  public void setAction(String action)
  {
    this.action = action;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public void setUri(String uri)
  {
    this.uri = uri;
  }

  public void start() {}

  public void append(String part)
  {
    text.append(part);
  }

  public void finish()
  {
    Path file = Path.of(uri.startsWith("file:") ? uri.substring(5) : uri);
    try {
      if ("write".equalsIgnoreCase(action)) {
        if (file.getParent() != null)
          Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
      } else if (id != null)
        request.set(id, Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
