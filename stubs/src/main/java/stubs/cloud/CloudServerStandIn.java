package stubs.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.cloudserver.api.CloudServerFacade;
import com.torlelin.cloudserver.api.CloudServerProjectInfo;
import com.torlelin.cloudserver.api.CloudServerUserInfo;
import com.torlelin.cloudserver.api.ErrorResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Stand-in for the cloud server (not the real server): {@code /remoting/CloudServerFacade} over
 * Spring HttpInvoker, with users, projects and devices from a JSON data file. Each request's
 * Authorization header is checked: Basic user and password, the user name optionally in the
 * project form {@code user__PRJID__<projectId>}, or Bearer access key. Bad credentials and locked
 * accounts get 401 with an ErrorResponse JSON.
 * <p>
 * Usage: {@code CloudServerStandIn <port> [data.json]} (default {@code stubs/data/cloud-server.json})
 */
public class CloudServerStandIn implements CloudServerFacade {

	static class Data {
		String version;
		List<User> users;
		List<Project> projects;
		List<Device> devices;
	}

	static class User {
		String name;
		String password;
		String accessKey;
		boolean locked;
		List<String> projects;
	}

	static class Project {
		String id;
		String name;
	}

	static class Device {
		String deviceId;
		String deviceType;
		String status;
		String owner;
		String project;
		String agentHost;
		String agentPort;
		Long agentId;
	}

	private final Data data;
	private final ThreadLocal<User> currentUser = new ThreadLocal<>();
	private HttpServer server;

	public CloudServerStandIn(Path dataFile) throws IOException {
		try (Reader in = Files.newBufferedReader(dataFile)) {
			data = new Gson().fromJson(in, Data.class);
		}
	}

	public static void main(String[] args) throws Exception {
		new CloudServerStandIn(Path.of(args.length > 1 ? args[1] : "stubs/data/cloud-server.json")).start(Integer.parseInt(args[0]));
		System.out.println("Cloud server stand-in listening on port " + args[0]);
	}

	public CloudServerStandIn start(int port) throws IOException {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setService(this);
		exporter.setServiceInterface(CloudServerFacade.class);
		exporter.afterPropertiesSet();
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/remoting/CloudServerFacade", exchange -> {
			User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
			if (user == null || user.locked) {
				ErrorResponse error = new ErrorResponse();
				error.reason = user == null ? ErrorResponse.Reason.BAD_CREDENTIALS : ErrorResponse.Reason.ACCOUNT_LOCKED;
				error.message = user == null ? "Bad credentials" : "The account of " + user.name + " is locked";
				byte[] body = new Gson().toJson(error).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(401, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
				return;
			}
			currentUser.set(user);
			try {
				exporter.handle(exchange);
			} finally {
				currentUser.remove();
			}
		});
		server.start();
		return this;
	}

	public void close() {
		server.stop(0);
	}

	/**
	 * @return the user the header names, or null when it names none or the secret is wrong
	 */
	private User authenticate(String authorization) {
		if (authorization == null) {
			return null;
		}
		if (authorization.startsWith("Bearer ")) {
			String key = authorization.substring("Bearer ".length());
			return data.users.stream().filter(u -> key.equals(u.accessKey)).findFirst().orElse(null);
		}
		if (!authorization.startsWith("Basic ")) {
			return null;
		}
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())),
				StandardCharsets.UTF_8).split(":", 2);
		String[] nameAndProject = credentials[0].split("__PRJID__", 2);
		User user = data.users.stream().filter(u -> u.name.equals(nameAndProject[0])).findFirst().orElse(null);
		if (user == null || credentials.length < 2 || !credentials[1].equals(user.password)) {
			return null;
		}
		if (nameAndProject.length == 2 && projects(user).stream().noneMatch(p -> p.getId().equals(nameAndProject[1]))) {
			return null;
		}
		return user;
	}

	private List<CloudServerProjectInfo> projects(User user) {
		return data.projects.stream().filter(p -> user.projects.contains(p.name))
				.map(p -> new CloudServerProjectInfo(p.id, p.name)).collect(Collectors.toList());
	}

	@Override
	public String getVersion() {
		return data.version;
	}

	/**
	 * The devices of the current user's projects.
	 */
	@Override
	public Collection<CloudServerDeviceInfo> getDevices(long currentTimeInMillis) {
		User user = currentUser.get();
		return data.devices.stream().filter(d -> user.projects.contains(d.project)).map(d -> {
			CloudServerDeviceInfo info = new CloudServerDeviceInfo(d.deviceType, d.deviceId, d.owner, null, null,
					d.agentHost, d.agentPort, CloudServerDeviceInfo.UNKNOWN, false);
			info.setDeviceStatus(d.status);
			info.setOwnerProjectName(d.owner == null ? null : d.project);
			if (d.agentId != null) {
				info.setAgentPathById(d.agentId);
			}
			info.setCurrentTimeInMillis(System.currentTimeMillis());
			return info;
		}).collect(Collectors.toList());
	}

	@Override
	public CloudServerUserInfo getCurrentUser() {
		return new CloudServerUserInfo(currentUser.get().name);
	}

	@Override
	public Collection<CloudServerProjectInfo> getCurrentUserProjects() {
		return projects(currentUser.get());
	}
}
