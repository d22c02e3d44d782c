// A stand-in for the app's game server: a small in-memory HTTP server on 127.0.0.1, for runs and tests.
// It speaks the app's server protocol (accounts, friends, games, scores, achievements, questions, chat
// and feedback); all state lives in memory and every answer is computed from what was sent and stored.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GameServer
{
	private static final String PROPERTY = "quizoo.server";
	private static final String PREFIX = "/quizoo-prod310/";
	private static final String OK = "OK";
	private static final Object LOCK = new Object();
	private static final Random RANDOM = new Random();

	private static final Map<Long, User> users = new LinkedHashMap<Long, User>();
	private static final Map<Long, Game> games = new LinkedHashMap<Long, Game>();
	private static final Map<Long, JSONObject> questions = new LinkedHashMap<Long, JSONObject>();
	private static final List<String> categories = new ArrayList<String>();
	private static final List<JSONObject> messages = new ArrayList<JSONObject>();
	private static final List<JSONObject> critics = new ArrayList<JSONObject>();
	private static final Map<Integer, Set<Long>> served = new HashMap<Integer, Set<Long>>();
	private static long nextUser = 1, nextGame = 1, nextQuestion = 1, waiting;

	private GameServer()
	{
	}

	private static final class User
	{
		long uid, score, scoreTraining;
		String name, email, passwd, fbid, gplusid, pushId;
		int avatar;
		final Set<Long> friends = new LinkedHashSet<Long>();
		final Set<Integer> achievements = new TreeSet<Integer>();
	}

	private static final class Game
	{
		long id, user1, user2, movingUser, changed;
		int gameStep, answered1, answered2, score1, score2;
		boolean accepted, removed1, removed2;
		List<JSONObject> questions = new ArrayList<JSONObject>();
		final int[] categories = new int[5];
		final Map<Integer, int[]> answers1 = new TreeMap<Integer, int[]>(), answers2 = new TreeMap<Integer, int[]>();
	}

	// an answer with an HTTP error status
	private static final class Failure extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final int status;

		Failure(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	public static synchronized String start()
	{
		String base = System.getProperty(PROPERTY);
		if (base != null) return base;
		try
		{
			loadQuestions();
			// threads take the daemon flag of the thread that creates them, so the server's dispatcher
			// is started from a daemon thread and never keeps the JVM alive
			FutureTask<HttpServer> task = new FutureTask<HttpServer>(() -> {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				server.createContext("/", GameServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "game-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
				return server;
			});
			Thread starter = new Thread(task, "game-server-start");
			starter.setDaemon(true);
			starter.start();
			base = "http://127.0.0.1:" + task.get().getAddress().getPort() + PREFIX;
		} catch (Exception e)
		{
			throw new IllegalStateException("game server did not start", e);
		}
		System.setProperty(PROPERTY, base);
		return base;
	}

	public static String call(String pathAndQuery)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) URI.create(start() + pathAndQuery).toURL().openConnection();
			try
			{
				c.setRequestMethod("GET");
				InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				if (in == null) return "";
				try (InputStream body = in)
				{
					return new String(body.readAllBytes(), UTF_8);
				}
			} finally
			{
				c.disconnect();
			}
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// the push id a player's device last sent with add_gcm (null: none); the push service itself is played by the test
	public static String pushId(long uid)
	{
		synchronized (LOCK)
		{
			User u = users.get(uid);
			return u == null ? null : u.pushId;
		}
	}

	// questions.json: [{"name": category, "questions": [{"text": ..., "answers": [right, wrong, wrong, wrong]}]}]
	private static void loadQuestions() throws IOException, JSONException
	{
		try (InputStream in = GameServer.class.getResourceAsStream("/questions.json"))
		{
			if (in == null) throw new IOException("resource /questions.json not found");
			JSONArray cats = new JSONArray(new String(in.readAllBytes(), UTF_8));
			synchronized (LOCK)
			{
				for (int i = 0; i < cats.length(); i++)
				{
					JSONObject c = cats.getJSONObject(i);
					categories.add(c.getString("name"));
					JSONArray qs = c.getJSONArray("questions");
					for (int j = 0; j < qs.length(); j++)
					{
						JSONObject q = qs.getJSONObject(j);
						long id = nextQuestion++;
						questions.put(id, question(id, i + 1, q.getString("text"), q.getJSONArray("answers")));
					}
				}
			}
		}
	}

	private static void handle(HttpExchange ex) throws IOException
	{
		int status = 200;
		String type = "application/json", body;
		try (InputStream in = ex.getRequestBody())
		{
			in.readAllBytes();
		}
		try
		{
			String path = ex.getRequestURI().getPath();
			int i = path.indexOf(PREFIX);
			if (i < 0) throw new Failure(404, "unbekannter Pfad " + path);
			Object answer;
			synchronized (LOCK)
			{
				answer = answer(path.substring(i + PREFIX.length()), params(ex.getRequestURI().getRawQuery()));
			}
			if (answer instanceof String) type = "text/plain";
			body = answer.toString();
		} catch (Failure f)
		{
			status = f.status;
			body = error(f.getMessage());
		} catch (Exception e)
		{
			status = 500;
			body = error(String.valueOf(e));
		}
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static String error(String message)
	{
		return "{\"error\": " + JSONObject.quote(message) + "}";
	}

	private static Map<String, String> params(String raw)
	{
		Map<String, String> p = new HashMap<String, String>();
		if (raw == null) return p;
		try
		{
			for (String pair : raw.split("&"))
			{
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
			}
		} catch (IllegalArgumentException e)
		{
			throw new Failure(400, "Anfrage nicht lesbar");
		}
		return p;
	}

	private static Object answer(String name, Map<String, String> p) throws JSONException
	{
		switch (name)
		{
		case "login_direct":
		{
			for (User u : users.values())
			{
				if (u.name.equalsIgnoreCase(opt(p, "name")) && u.passwd != null && u.passwd.equals(opt(p, "passwd"))) return json(u, 0);
			}
			throw new Failure(403, "Name oder Passwort falsch");
		}
		case "register":
		{
			String userName = opt(p, "name").trim(), passwd = opt(p, "passwd");
			if (userName.isEmpty() || passwd.isEmpty()) throw new Failure(400, "Name und Passwort angeben");
			if (byName(userName) != null) throw new Failure(409, "Name schon vergeben");
			User u = newUser(userName, opt(p, "email"));
			u.passwd = passwd;
			return json(u, 0);
		}
		case "login_facebook":
		case "login_gplus":
		{
			boolean fb = name.equals("login_facebook");
			String id = opt(p, fb ? "fbid" : "gplusid");
			if (id.isEmpty()) throw new Failure(400, "Parameter " + (fb ? "fbid" : "gplusid") + " fehlt");
			for (User u : users.values())
			{
				if (id.equals(fb ? u.fbid : u.gplusid)) return json(u, 0);
			}
			if (opt(p, "name").trim().isEmpty()) throw new Failure(400, "Name angeben");
			User u = newUser(opt(p, "name").trim(), opt(p, "email"));
			if (fb) u.fbid = id;
			else u.gplusid = id;
			return json(u, 0);
		}
		case "get_user":
		{
			User u = user(p, "uid");
			return json(u, p.containsKey("myID") ? user(p, "myID").uid : 0);
		}
		case "set_avatar":
		{
			User u = user(p, "uid");
			long avatar = num(p, "avatar");
			if (avatar < 0 || avatar > 3) throw new Failure(400, "Avatar 0 bis 3");
			u.avatar = (int) avatar;
			return json(u, 0);
		}
		case "set_fbid":
			user(p, "uid").fbid = emptyToNull(opt(p, "fbid"));
			return OK;
		case "add_gcm":
			user(p, "uid").pushId = emptyToNull(opt(p, "regid"));
			return OK;
		case "get_friends":
		{
			User u = user(p, "uid");
			List<User> list = new ArrayList<User>();
			for (long f : u.friends) list.add(users.get(f));
			return users(list, u.uid);
		}
		case "find_users":
		{
			String query = opt(p, "query").toLowerCase(Locale.ROOT);
			List<User> list = new ArrayList<User>();
			for (User u : users.values())
			{
				if (u.name.toLowerCase(Locale.ROOT).contains(query)) list.add(u);
			}
			return users(list, 0);
		}
		case "add_friend":
		case "remove_friend":
		{
			User u = user(p, "id"), friend = user(p, "uid");
			if (u == friend) throw new Failure(400, "man kann sich nicht selbst befreunden");
			if (name.equals("add_friend")) u.friends.add(friend.uid);
			else u.friends.remove(friend.uid);
			return OK;
		}
		case "create_online_game":
		case "create_facebook_game":
		{
			User u = user(p, "uid"), other = null;
			if (name.equals("create_online_game")) other = user(p, "uid2");
			else
			{
				String fbid = opt(p, "fbid");
				for (User c : users.values())
				{
					if (!fbid.isEmpty() && fbid.equals(c.fbid)) other = c;
				}
				if (other == null) throw new Failure(404, "kein Spieler mit dieser Facebook-ID");
			}
			if (u == other) throw new Failure(400, "kein Spiel gegen sich selbst");
			return json(newGame(u.uid, other.uid, false), u.uid);
		}
		case "create_game_random":
		{
			User u = user(p, "uid");
			JSONArray answer = new JSONArray();
			if (waiting != 0 && waiting != u.uid && users.containsKey(waiting))
			{
				answer.put(json(newGame(waiting, u.uid, true), u.uid));
				waiting = 0;
			} else waiting = u.uid;
			return answer;
		}
		case "get_games3":
		{
			long uid = user(p, "uid").uid;
			JSONArray open = new JSONArray(), requests = new JSONArray();
			List<Game> list = new ArrayList<Game>(games.values());
			Collections.reverse(list);
			for (Game g : list)
			{
				boolean mine = g.user1 == uid && !g.removed1 || g.user2 == uid && !g.removed2;
				if (!mine) continue;
				if (g.user1 == uid || g.accepted) open.put(json(g, uid));
				else requests.put(json(g, uid));
			}
			return new JSONObject().put("open", open).put("requests", requests);
		}
		case "update_game2":
			return updateGame(p);
		case "remove_game":
		{
			User u = user(p, "uid");
			Game g = game(p, "id");
			long remove = num(p, "remove");
			if (remove != 1 && remove != 2) throw new Failure(400, "remove ist 1 oder 2");
			if (u.uid != (remove == 1 ? g.user1 : g.user2)) throw new Failure(403, "nicht dein Spiel");
			if (remove == 1) g.removed1 = true;
			else g.removed2 = true;
			return new JSONObject();
		}
		case "add_score":
		{
			User u = user(p, "uid");
			u.score += p.containsKey("score_online") ? num(p, "score_online") : 0;
			u.scoreTraining += p.containsKey("score_training") ? num(p, "score_training") : 0;
			return new JSONObject().put("score_online", u.score).put("score_training", u.scoreTraining);
		}
		case "get_highscore":
		{
			List<User> list = new ArrayList<User>(users.values());
			list.sort(Comparator.comparingLong((User u) -> -u.score).thenComparing(u -> u.name.toLowerCase(Locale.ROOT)));
			JSONArray answer = new JSONArray();
			for (User u : list) answer.put(json(u, 0));
			return answer;
		}
		case "get_user_stats":
			return userStats(user(p, "uid"));
		case "add_achievement":
			user(p, "uid").achievements.add((int) num(p, "aid"));
			return OK;
		case "get_achievements":
			return new JSONArray(user(p, "uid").achievements);
		case "get_categories":
		{
			JSONArray answer = new JSONArray();
			for (int i = 0; i < categories.size(); i++) answer.put(new JSONObject().put("id", i + 1).put("name", categories.get(i)));
			return answer;
		}
		case "q/random":
		{
			// the category's questions in random order, none served twice until all were
			int category = (int) num(p, "category");
			List<JSONObject> pool = questionsOf(category);
			if (pool.isEmpty()) throw new Failure(404, "keine Frage in dieser Kategorie");
			Set<Long> done = served.computeIfAbsent(category, c -> new HashSet<Long>());
			List<JSONObject> fresh = new ArrayList<JSONObject>();
			for (JSONObject q : pool)
			{
				if (!done.contains(q.getLong("id"))) fresh.add(q);
			}
			if (fresh.isEmpty())
			{
				done.clear();
				fresh = pool;
			}
			JSONObject q = fresh.get(RANDOM.nextInt(fresh.size()));
			done.add(q.getLong("id"));
			return q;
		}
		case "update_question":
		{
			long id = p.containsKey("id") ? num(p, "id") : 0;
			long category = num(p, "category");
			if (category < 1 || category > categories.size()) throw new Failure(400, "unbekannte Kategorie");
			String text = opt(p, "text").trim();
			JSONArray answers = new JSONArray();
			for (int i = 1; i <= 4; i++)
			{
				String a = opt(p, "answer" + i).trim();
				if (text.isEmpty() || a.isEmpty()) throw new Failure(400, "Frage und vier Antworten angeben");
				answers.put(a);
			}
			if (!questions.containsKey(id)) id = nextQuestion++;
			JSONObject q = question(id, (int) category, text, answers);
			questions.put(id, q);
			return q;
		}
		case "delete_question":
			if (questions.remove(num(p, "id")) == null) throw new Failure(404, "unbekannte Frage");
			return OK;
		case "send_message":
		{
			User from = user(p, "from"), to = user(p, "to");
			String msg = opt(p, "msg");
			if (msg.trim().isEmpty()) throw new Failure(400, "leere Nachricht");
			messages.add(new JSONObject().put("from", from.uid).put("to", to.uid).put("msg", msg).put("pushId", nul(to.pushId))
					.put("time", System.currentTimeMillis()));
			return new JSONObject().put("status", "ok");
		}
		case "add_critic":
		{
			User u = user(p, "uid");
			String txt = opt(p, "txt");
			if (txt.trim().isEmpty()) throw new Failure(400, "leere Kritik");
			critics.add(new JSONObject().put("uid", u.uid).put("txt", txt));
			return OK;
		}
		default:
			throw new Failure(404, "unbekannter Aufruf " + name);
		}
	}

	private static JSONObject updateGame(Map<String, String> p) throws JSONException
	{
		long uid = user(p, "uid").uid;
		Game g = game(p, "id");
		if (uid != g.user1 && uid != g.user2) throw new Failure(403, "nicht dein Spiel");
		boolean first = uid == g.user1;
		if (!g.accepted && !first)
		{
			if (flag(p, "denied"))
			{
				JSONObject before = json(g, uid);
				games.remove(g.id);
				return before;
			}
			g.accepted = true;
		}
		long category = p.containsKey("category") ? num(p, "category") : 0;
		if (category > 0 && (g.gameStep == 0 || g.answered1 == 1 && g.answered2 == 1) && g.gameStep < 4)
		{
			List<JSONObject> pool = questionsOf((int) category);
			if (pool.size() < 3) throw new Failure(pool.isEmpty() ? 404 : 409, "zu wenige Fragen in Kategorie " + category);
			Collections.shuffle(pool, RANDOM);
			g.questions = new ArrayList<JSONObject>();
			for (JSONObject q : pool.subList(0, 3)) g.questions.add(new JSONObject(q.toString()));
			g.gameStep++;
			g.categories[g.gameStep] = (int) category;
			g.answered1 = g.answered2 = 0;
			g.movingUser = uid;
		} else
		{
			if (g.gameStep >= 1 && g.gameStep <= 4)
			{
				if (first && g.answered1 == 0 && num(p, "answered1") == 1)
				{
					g.score1 = (int) num(p, "score1");
					g.answers1.put(g.gameStep, results(opt(p, "answers")));
					g.answered1 = 1;
				} else if (!first && g.answered2 == 0 && num(p, "answered2") == 1)
				{
					g.score2 = (int) num(p, "score2");
					g.answers2.put(g.gameStep, results(opt(p, "answers")));
					g.answered2 = 1;
				}
			}
			if (flag(p, "switchUser")) g.movingUser = first ? g.user2 : g.user1;
			if (g.gameStep == 4 && g.answered1 == 1 && g.answered2 == 1) g.gameStep = 5;
		}
		g.changed = System.currentTimeMillis();
		return json(g, uid);
	}

	private static JSONObject userStats(User u) throws JSONException
	{
		int finished = 0, won = 0, lost = 0, draw = 0, right = 0, wrong = 0;
		for (Game g : games.values())
		{
			if (g.user1 != u.uid && g.user2 != u.uid) continue;
			boolean first = g.user1 == u.uid;
			for (int[] round : (first ? g.answers1 : g.answers2).values())
			{
				for (int r : round)
				{
					if (r == 1) right++;
					else if (r == 0) wrong++;
				}
			}
			if (g.gameStep != 5) continue;
			finished++;
			int mine = first ? g.score1 : g.score2, theirs = first ? g.score2 : g.score1;
			if (mine > theirs) won++;
			else if (mine < theirs) lost++;
			else draw++;
		}
		return new JSONObject().put("uid", u.uid).put("name", u.name).put("score", u.score).put("score_training", u.scoreTraining)
				.put("games", finished).put("won", won).put("lost", lost).put("draw", draw).put("right", right).put("wrong", wrong);
	}

	private static User newUser(String name, String email)
	{
		User u = new User();
		u.uid = nextUser++;
		u.name = name;
		u.email = emptyToNull(email);
		users.put(u.uid, u);
		return u;
	}

	private static Game newGame(long user1, long user2, boolean accepted)
	{
		Game g = new Game();
		g.id = nextGame++;
		g.user1 = user1;
		g.user2 = user2;
		g.movingUser = user2;
		g.accepted = accepted;
		g.changed = System.currentTimeMillis();
		games.put(g.id, g);
		return g;
	}

	private static User byName(String name)
	{
		for (User u : users.values())
		{
			if (u.name.equalsIgnoreCase(name)) return u;
		}
		return null;
	}

	private static List<JSONObject> questionsOf(int category) throws JSONException
	{
		List<JSONObject> pool = new ArrayList<JSONObject>();
		for (JSONObject q : questions.values())
		{
			if (q.getInt("category") == category) pool.add(q);
		}
		return pool;
	}

	private static JSONObject question(long id, int category, String text, JSONArray answers) throws JSONException
	{
		return new JSONObject().put("id", id).put("category", category).put("text", text).put("answers", answers);
	}

	// viewer: the player whose friends decide "friend" (0: nobody)
	private static JSONObject json(User u, long viewer) throws JSONException
	{
		User v = users.get(viewer);
		return new JSONObject().put("uid", u.uid).put("name", u.name).put("email", nul(u.email)).put("fbid", nul(u.fbid))
				.put("gplusid", nul(u.gplusid)).put("avatar", u.avatar).put("score", u.score).put("score_training", u.scoreTraining)
				.put("friend", v != null && v.friends.contains(u.uid));
	}

	private static JSONArray users(List<User> list, long viewer) throws JSONException
	{
		list.sort(Comparator.comparing((User u) -> u.name.toLowerCase(Locale.ROOT)).thenComparingLong(u -> u.uid));
		JSONArray answer = new JSONArray();
		for (User u : list) answer.put(json(u, viewer));
		return answer;
	}

	private static JSONObject json(Game g, long viewer) throws JSONException
	{
		JSONArray qs = new JSONArray();
		for (JSONObject q : g.questions) qs.put(q);
		JSONArray stats = new JSONArray().put(stats(g, g.user1, g.answers1)).put(stats(g, g.user2, g.answers2));
		return new JSONObject().put("id", g.id).put("user1", g.user1).put("user2", g.user2).put("movingUser", g.movingUser)
				.put("character1", json(users.get(g.user1), viewer)).put("character2", json(users.get(g.user2), viewer))
				.put("gameStep", g.gameStep).put("answered1", g.answered1).put("answered2", g.answered2).put("score1", g.score1)
				.put("score2", g.score2).put("questions", qs).put("age", age(g.changed)).put("stats", stats);
	}

	private static JSONObject stats(Game g, long uid, Map<Integer, int[]> answers) throws JSONException
	{
		JSONArray rounds = new JSONArray();
		for (Map.Entry<Integer, int[]> e : answers.entrySet())
		{
			JSONArray a = new JSONArray();
			for (int r : e.getValue()) a.put(r);
			rounds.put(new JSONObject().put("round", e.getKey()).put("category", g.categories[e.getKey()]).put("answers", a));
		}
		return new JSONObject().put("uid", uid).put("rounds", rounds);
	}

	private static String age(long since)
	{
		long s = Math.max(0, (System.currentTimeMillis() - since) / 1000);
		if (s < 60) return "gerade eben";
		if (s < 3600) return s < 120 ? "vor einer Minute" : "vor " + s / 60 + " Minuten";
		if (s < 86400) return s < 7200 ? "vor einer Stunde" : "vor " + s / 3600 + " Stunden";
		return s < 172800 ? "vor einem Tag" : "vor " + s / 86400 + " Tagen";
	}

	// "1,0,-1" -> {1, 0, -1}
	private static int[] results(String answers)
	{
		if (answers.trim().isEmpty()) return new int[0];
		String[] parts = answers.split(",");
		int[] results = new int[parts.length];
		try
		{
			for (int i = 0; i < parts.length; i++) results[i] = Integer.parseInt(parts[i].trim());
		} catch (NumberFormatException e)
		{
			throw new Failure(400, "answers nicht lesbar");
		}
		return results;
	}

	private static String opt(Map<String, String> p, String key)
	{
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static long num(Map<String, String> p, String key)
	{
		try
		{
			return Long.parseLong(opt(p, key).trim());
		} catch (NumberFormatException e)
		{
			throw new Failure(400, "Parameter " + key + " fehlt oder ist keine Zahl");
		}
	}

	private static boolean flag(Map<String, String> p, String key)
	{
		return "true".equalsIgnoreCase(opt(p, key).trim());
	}

	private static User user(Map<String, String> p, String key)
	{
		User u = users.get(num(p, key));
		if (u == null) throw new Failure(404, "unbekannter Spieler " + p.get(key));
		return u;
	}

	private static Game game(Map<String, String> p, String key)
	{
		Game g = games.get(num(p, key));
		if (g == null) throw new Failure(404, "unbekanntes Spiel " + p.get(key));
		return g;
	}

	private static String emptyToNull(String s)
	{
		return s == null || s.isEmpty() ? null : s;
	}

	private static Object nul(String s)
	{
		return s == null ? JSONObject.NULL : s;
	}
}
