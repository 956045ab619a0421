// Stands in for the FishEye/Crucible host: its users, repositories and reviews, read from a JSON data file.
package host;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostData
{
    public static class User
    {
        public String userName;
        public String displayName;
        public String timeZone;
        public Map<String, String> committers = new HashMap<String, String>();

        public UserData toUserData()
        {
            return new UserData(userName, displayName);
        }
    }

    public boolean fisheye;
    public boolean crucible;
    public String currentUser;
    public String defaultUser;
    public List<User> users = new ArrayList<User>();
    public List<RepositoryDataFE> repositories = new ArrayList<RepositoryDataFE>();
    public List<ReviewData> reviews = new ArrayList<ReviewData>();

    public User user(String userName)
    {
        return users.stream().filter(u -> u.userName.equals(userName)).findFirst().orElse(null);
    }

    public RepositoryDataFE repository(String name)
    {
        return repositories.stream().filter(r -> r.getName().equals(name)).findFirst().orElse(null);
    }

    /** Whether a file path lies under a directory; leading and trailing slashes are ignored. */
    public static boolean isUnder(String directory, Object path)
    {
        String dir = strip(directory);
        return dir.isEmpty() || strip((String) path).startsWith(dir + "/");
    }

    private static String strip(String path)
    {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }
}
