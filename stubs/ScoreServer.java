/*
 * Stand-in for the game's online score server, which is not to be had: it keeps the best score of
 * each name in memory, on localhost only. Run it with: java stubs/ScoreServer.java PORT
 *   /savescore.php?name=NAME&score=N  keeps N when it beats the name's best, answers OK
 *   /loadscore.php                    the ranked list, "N. NAME SCORE" lines joined with '|'
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
  final Map<String, Integer> best = new HashMap<String, Integer>();

  public static void main(String[] args) throws IOException
  {
    start(Integer.parseInt(args[0]));
  }

  static HttpServer start(int port) throws IOException
  {
    final ScoreServer scores = new ScoreServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> scores.handle(exchange));
    server.start();
    return server;
  }

  void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    int status = 200;
    String body;
    if(path.endsWith("/savescore.php"))
    {
      Map<String, String> params = new HashMap<String, String>();
      for(String pair : query == null ? new String[0] : query.split("&"))
      {
        int eq = pair.indexOf('=');
        if(eq > 0)
        {
          params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
      }
      body = save(params.get("name"), params.get("score"));
      if(body == null)
      {
        status = 400;
        body = "BAD REQUEST";
      }
    }
    else if(path.endsWith("/loadscore.php"))
    {
      body = load();
    }
    else
    {
      status = 404;
      body = "NOT FOUND";
    }
    byte[] bytes = body.getBytes("UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  synchronized String save(String name, String score)
  {
    int value;
    try
    {
      value = Integer.parseInt(score);
    }
    catch(NumberFormatException | NullPointerException ex)
    {
      return null;
    }
    if(name == null)
    {
      return null;
    }
    Integer old = best.get(name);
    if(old == null || value > old)
    {
      best.put(name, value);
    }
    return "OK";
  }

  synchronized String load()
  {
    List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
    rows.sort((a, b) -> b.getValue() - a.getValue());
    StringBuilder list = new StringBuilder();
    for(int i = 0; i < rows.size(); i++)
    {
      list.append(i == 0 ? "" : "|").append(i + 1).append(". ")
          .append(rows.get(i).getKey()).append(' ').append(rows.get(i).getValue());
    }
    return list.toString();
  }
}
