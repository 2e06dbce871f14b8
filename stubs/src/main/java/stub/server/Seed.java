/*
 * Stand-in: the seed of the ticket server stand-in, read from one plain data file
 * (stub/server/data.txt; its head describes the records). What is sold lives in Sales.
 */
package stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import server.protocol2.cassa.CassaCity;
import server.protocol2.cassa.CassaFiscal;
import server.protocol2.cassa.CassaTariff;
import server.protocol2.cassa.CassaUser;
import server.protocol2.cassa.CassaVenue;
import server.protocol2.common.KindObj;
import server.protocol2.common.LoginUser;
import server.protocol2.common.UserMessage;

final class Seed {
    final Map<String, String> options = new HashMap<>();
    final Map<String, User> users = new HashMap<>();
    final Map<Long, CassaUser.Frontend> frontends = new HashMap<>();
    CassaFiscal fiscal;
    final List<UserMessage> messages = new ArrayList<>();
    final List<String> blanks = new ArrayList<>();
    final Map<Long, CassaCity> cities = new LinkedHashMap<>();
    final Map<Long, CassaVenue> venues = new HashMap<>();
    final Map<Long, CassaCity> venueCities = new HashMap<>();
    final Map<Long, Action> actions = new LinkedHashMap<>();
    final Map<Long, Event> events = new LinkedHashMap<>();
    final Map<Long, Category> categories = new HashMap<>();
    final Map<Long, Seat> seats = new HashMap<>();

    static final class User {
        String login;
        String password;
        LoginUser loginUser;
        long userId;
        long frontendId;
    }

    static final class Action {
        long id;
        KindObj kind;
        String name, age, legalOwner, legalOwnerInn, legalOwnerPhone;
        /** The code the cashier enters (KdpTypingDialog); null - none needed. */
        @Nullable Integer kdp;
        final List<Event> events = new ArrayList<>();
    }

    static final class Event {
        long id;
        Action action;
        CassaVenue venue;
        CassaCity city;
        LocalDateTime showTime;
        boolean fanId;
        final List<Category> categories = new ArrayList<>();
        final List<Seat> seats = new ArrayList<>();

        boolean seated() {
            return !seats.isEmpty();
        }

        boolean unseated() {
            return categories.stream().anyMatch(c -> !c.placement);
        }
    }

    static final class Category {
        long id;
        Event event;
        String name;
        BigDecimal price;
        boolean placement;
        String color;
        /** Places of a category without seats. */
        int places;
        final List<CassaTariff> tariffs = new ArrayList<>();

        /** The CSS class of its seats on the plan (sbt:index). */
        String index() {
            return "c" + id;
        }
    }

    static final class Seat {
        long id;
        Category category;
        String sector, row, number;
    }

    @NotNull
    static Seed load(@NotNull InputStream in, @NotNull LocalDate today) throws IOException {
        Seed seed = new Seed();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        int number = 0;
        while ((line = reader.readLine()) != null) {
            number++;
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            try {
                seed.add(line.split("\\|", -1), today);
            } catch (RuntimeException e) {
                throw new IOException("data line " + number + ": " + line, e);
            }
        }
        return seed;
    }

    private void add(String[] f, LocalDate today) {
        switch (f[0]) {
            case "option":
                options.put(f[1], f[2]);
                break;
            case "user": {
                User user = new User();
                user.login = f[1];
                user.password = f[2];
                user.loginUser = new LoginUser(Long.parseLong(f[3]), f[4], f[5], f[6], f[7]);
                user.userId = Long.parseLong(f[8]);
                user.frontendId = Long.parseLong(f[9]);
                users.put(user.login, user);
                break;
            }
            case "frontend":
                frontends.put(Long.parseLong(f[1]), new CassaUser.Frontend(Long.parseLong(f[1]), f[2], f[3]));
                break;
            case "fiscal":
                fiscal = new CassaFiscal(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
                break;
            case "message":
                messages.add(new UserMessage(UUID.fromString(f[1]), f[2]));
                break;
            case "blank":
                blanks.add(f[1]);
                break;
            case "city":
                cities.put(Long.parseLong(f[1]), new CassaCity(Long.parseLong(f[1]), f[2]));
                break;
            case "venue": {
                CassaCity city = cities.get(Long.parseLong(f[2]));
                venues.put(Long.parseLong(f[1]), new CassaVenue(Long.parseLong(f[1]), f[3], f[4], city));
                venueCities.put(Long.parseLong(f[1]), city);
                break;
            }
            case "action": {
                Action action = new Action();
                action.id = Long.parseLong(f[1]);
                action.kind = new KindObj(Integer.parseInt(f[2]), f[3]);
                action.name = f[4];
                action.age = f[5];
                action.legalOwner = f[6];
                action.legalOwnerInn = f[7];
                action.legalOwnerPhone = f[8];
                action.kdp = f[9].isEmpty() ? null : Integer.valueOf(f[9]);
                actions.put(action.id, action);
                break;
            }
            case "event": {
                Event event = new Event();
                event.id = Long.parseLong(f[1]);
                event.action = actions.get(Long.parseLong(f[2]));
                event.venue = venues.get(Long.parseLong(f[3]));
                event.city = venueCities.get(Long.parseLong(f[3]));
                String[] when = f[4].trim().split(" ");
                event.showTime = LocalDateTime.of(today.plusDays(Long.parseLong(when[0].substring(1))), LocalTime.parse(when[1]));
                event.fanId = "1".equals(f[5]);
                event.action.events.add(event);
                events.put(event.id, event);
                break;
            }
            case "seated":
            case "unseated": {
                Category category = new Category();
                category.id = Long.parseLong(f[1]);
                category.event = events.get(Long.parseLong(f[2]));
                category.name = f[3];
                category.price = new BigDecimal(f[4]);
                category.placement = f[0].equals("seated");
                if (category.placement) category.color = f[5];
                else category.places = Integer.parseInt(f[5]);
                category.event.categories.add(category);
                categories.put(category.id, category);
                break;
            }
            case "tariff":
                categories.get(Long.parseLong(f[2])).tariffs.add(new CassaTariff(Long.parseLong(f[1]), f[3], new BigDecimal(f[4])));
                break;
            case "row": {
                Event event = events.get(Long.parseLong(f[1]));
                Category category = categories.get(Long.parseLong(f[2]));
                long firstId = Long.parseLong(f[5]);
                for (int i = 0; i < Integer.parseInt(f[6]); i++) {
                    Seat seat = new Seat();
                    seat.id = firstId + i;
                    seat.category = category;
                    seat.sector = f[3];
                    seat.row = f[4];
                    seat.number = String.valueOf(i + 1);
                    event.seats.add(seat);
                    seats.put(seat.id, seat);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record " + f[0]);
        }
    }

    int option(@NotNull String name) {
        return Integer.parseInt(options.get(name));
    }

    /** The login key, as AuthPanel makes it: SHA-256 of the password's UTF-8 bytes. */
    @NotNull
    static byte[] key(@NotNull String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
