/*
 * Describes one car read from the car configuration resource, plus static state for which car
 * numbers are unlocked. Unlock state is a bitmask in which car number n maps to bit n-1, and
 * isAvailable either tests that mask or scans the player's saved car ids. The id constructor walks
 * config entries until one matches. parseAll takes ids from the given data, but each Car it builds
 * reloads its own fields from the car resource; it also caches the count that countCars otherwise
 * derives from that resource.
 */
import java.util.Vector;

public class Car {
    public static int unlockMask = 1;
    private static int carCount = 0;
    public int id;
    public String name;
    public int price;
    public String description;
    public String resource;
    public String[] points;
    public String group;

    public static void unlock(int carNumber) {
        // Car number 1 sets bit 0, so unlock(3) ORs in 4; int shifts use only the low five bits of
        // the count.
        Car.unlockMask |= (1 << carNumber - 1);
    }

    public static boolean isAvailable(int carNumber, boolean byMask) {
        if (byMask) {
            return (Car.unlockMask & (1 << carNumber - 1)) > 0;
        }
        PlayerSave save = PlayerSave.getInstance();
        if (save.ownsCar && save.carIds != null) {
            for (int i = 0; i < save.carIds.length; ++i) {
                // Bits 8 to 15 of each saved id hold the car number, so 0x0305 yields car 3.
                int carIdx = (save.carIds[i] & 0xFF00) >> 8;
                if (carNumber == carIdx) return true;
            }
        }
        return false;
    }

    public Car () { }

    public Car (int wantedId) {
        ConfigParser cp = new ConfigParser();
        byte[] res = RecordStoreUtil.loadResource("/car.txt", true);
        cp.load(res);

        int ientry = 0;
        int carId = cp.getInt("id", -1, ientry);

        // Stops at the matching id, or at the first id that is not positive, which includes the -1
        // default returned past the last entry.
        while (carId != wantedId && carId > 0) {
            carId = cp.getInt("id", -1, ++ientry);
        }

        if (carId > 0) {
            this.id = carId;
            this.name = cp.getString("name", ientry);
            this.price = cp.getInt("price", 0, ientry);
            this.description = cp.getString("description", ientry);
            this.resource = cp.getString("res", ientry);
            this.points = StringUtils.splitTrimmed(cp.getString("point", ientry), ',');
            this.group = cp.getString("group", ientry);
        } else {
            // An id of -1 marks a car that was not found; the other fields stay null or zero.
            this.id = -1;
        }
    }

    public static Car[] parseAll(byte[] data) {
        Vector cars = new Vector();
        ConfigParser cp = new ConfigParser();
        cp.load(data);

        int idx = 0;
        int carId = cp.getInt("id", 0, idx);
        try {
            while (carId > 0) {
                cars.addElement(new Car(carId));
                carId = cp.getInt("id", 0, ++idx);
            }
        } catch (Exception e) {}

        // An exception from any Car construction ends the loop early and keeps the cars built so
        // far; the cached count then lets countCars skip reloading.
        Car.carCount = cars.size();
        Car[] result = new Car[Car.carCount];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (Car)cars.elementAt(i);
        }
        return result;
    }

    public static int countCars() {
        if (Car.carCount == 0) {
            ConfigParser cp = new ConfigParser();
            byte[] data = RecordStoreUtil.loadResource("/car.txt", true);
            cp.load(data);
            // Counts entries by the car key rather than by scanning ids; a result of 0 makes the
            // next call load the resource again.
            Car.carCount = cp.countOf("car");
        }
        return Car.carCount;
    }
}
