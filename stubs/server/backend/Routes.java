/*
 * Serves the app's API paths from in-memory state, with one handler per path registered in ROUTES
 * by the static block. load() must run before any handler that reads seed or comm. It reads the
 * seed JSON, from the icommunity.seed property or a default path, flattens the area and community
 * trees into nodes with parentId and kind, and copies the seeded lists into tables. Handlers check
 * the caller's approved bindings, refuse with a Refused message, and read or change the tables in
 * db. Sign-in codes are single-use per phone, logout removes a token only from tokens while issued
 * keeps it, and decoded uploads are stored under a UUID built from their bytes.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import backend.BackendServer.Refused;
import backend.BackendServer.Req;
import backend.BackendServer.Route;

import static backend.BackendServer.o;
import static backend.BackendServer.n;
import static backend.BackendServer.s;

/**
 * The stand-in's state and one route per path of ApiUrls. The seed gives the area tree (province, city, district,
 * streets), one community (stages, buildings, units, houses under "children") and its banners, news, help contacts,
 * repair types, complaint dictionary, notices, modules, versions, lock booking days and times and help questions.
 * Everything users save lives in the tables below. Path arguments: paging is /{index}/{size} (index from 1).
 */
final class Routes {
    static final Map<String, Route> ROUTES = new HashMap<>();
    static final Map<String, String> codes = new HashMap<>(), tokens = new HashMap<>();
    /** Every token ever issued, with its user: logout ends the session, not the token's use for fingerprint login. */
    static final Map<String, String> issued = new HashMap<>();
    static final Map<String, JsonObject> nodes = new LinkedHashMap<>();
    /** Uploaded images by id, read by the image handler outside the request lock. */
    static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonObject>> db = new HashMap<>();
    private static final Random RND = new Random();
    static JsonObject seed, comm;
    private static int seq = 1000;

    static void load() throws IOException {
        if (seed != null) return;
        String file = System.getProperty("icommunity.seed", "stubs/server/seed.json");
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        comm = seed.getAsJsonObject("community");
        walk(seed.getAsJsonArray("areas"), "0", "area");
        walk(comm.getAsJsonArray("children"), s(comm, "id"), "community");
        for (String k : new String[]{"repairTypes", "complainDic", "notices", "questions"})
            for (JsonElement e : seed.getAsJsonArray(k)) t(k).add(e.getAsJsonObject());
    }

    private static void walk(JsonArray a, String parent, String kind) {
        if (a != null) for (JsonElement e : a) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("parentId", parent);
            n.addProperty("kind", kind);
            nodes.put(s(n, "id"), n);
            walk(n.getAsJsonArray("children"), s(n, "id"), kind);
        }
    }

    // ---------- state helpers
    static List<JsonObject> t(String table) { return db.computeIfAbsent(table, k -> new ArrayList<>()); }

    static List<JsonObject> where(List<JsonObject> l, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject j : l) if (p.test(j)) out.add(j);
        return out;
    }

    static JsonObject first(String table, String k, String v) {
        for (JsonObject j : t(table)) if (v != null && v.equals(s(j, k))) return j;
        return null;
    }

    static JsonObject must(JsonObject j, String refusal) { if (j == null) throw new Refused(refusal); return j; }

    static JsonObject userOf(String token) { return token == null ? null : first("users", "id", tokens.get(token)); }

    static String newId() { return String.valueOf(++seq); }

    static String now(String... pattern) { return new SimpleDateFormat(pattern.length > 0 ? pattern[0] : "yyyy-MM-dd HH:mm:ss").format(new Date()); }

    /** An uploaded Base64 image, kept and served at its own http address (images/{id}); "" when none. */
    static String img(String b64) {
        if (b64 == null || b64.isEmpty() || b64.startsWith("http")) return b64 == null ? "" : b64;
        byte[] bytes = Base64.getMimeDecoder().decode(b64);
        // named by its content, so the same upload read twice in a route is kept once
        String id = UUID.nameUUIDFromBytes(bytes).toString();
        images.put(id, bytes);
        return BackendServer.start() + "images/" + id;
    }

    /** Page /{index}/{size} of the path (index from 1); the whole list without them. */
    static List<JsonObject> page(List<JsonObject> l, Req r) {
        if (r.t(1) == null) return l;
        int size = Integer.parseInt(r.t(1)), from = Math.max(0, (Integer.parseInt(r.t(0)) - 1) * size);
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    static <T> List<T> newest(List<T> l) { Collections.reverse(l); return l; }

    static List<JsonObject> kids(String parent, String kind) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject n : nodes.values())
            if (kind.equals(s(n, "kind")) && (parent == null || parent.equals(s(n, "parentId")))) out.add(o("id", s(n, "id"), "name", s(n, "name")));
        return out;
    }

    static JsonObject house(String id) {
        JsonObject h = id == null ? null : nodes.get(id);
        return h != null && "community".equals(s(h, "kind")) && !h.has("children") ? h : null;
    }

    /** Building, unit and house names, e.g. 1号楼1单元101. */
    static String houseName(JsonObject h) {
        JsonObject unit = nodes.get(s(h, "parentId")), build = nodes.get(s(unit, "parentId"));
        return s(build, "name") + s(unit, "name") + s(h, "name");
    }

    static String address(JsonObject h) { return s(comm, "name") + houseName(h); }

    static String name(JsonObject u) {
        return !s(u, "realName").isEmpty() ? s(u, "realName") : !s(u, "nickName").isEmpty() ? s(u, "nickName") : s(u, "telphone");
    }

    static JsonObject person(JsonObject u, String token) {
        JsonObject p = u.deepCopy();
        p.remove("password");
        p.addProperty("userId", s(u, "id"));
        p.addProperty("token", token);
        return p;
    }

    static JsonObject session(JsonObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, s(u, "id"));
        issued.put(token, s(u, "id"));
        return person(u, token);
    }

    static void checkCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(codes.get(phone))) throw new Refused("验证码错误");
        codes.remove(phone);
    }

    static String phone(String p) {
        if (p == null || !p.matches("1\\d{10}")) throw new Refused("请输入正确的手机号");
        return p;
    }

    /** The user's approved binding of the house (owner only if asked), or null. */
    static JsonObject bound(JsonObject u, String houseId, boolean owner) {
        for (JsonObject b : t("bindings"))
            if (s(b, "userId").equals(s(u, "id")) && s(b, "houseId").equals(houseId) && n(b, "approveResultValue") == 1
                    && (!owner || n(b, "userTypeValue") == 0)) return b;
        return null;
    }

    static JsonObject mustBind(Req r, String houseId) { return must(bound(r.user, houseId, false), "请先绑定该房屋"); }

    static JsonObject mustOwn(Req r, String houseId) { return must(bound(r.user, houseId, true), "仅业主可进行此操作"); }

    static String ownerId(String houseId) {
        for (JsonObject b : t("bindings"))
            if (s(b, "houseId").equals(houseId) && n(b, "userTypeValue") == 0 && n(b, "approveResultValue") != 2) return s(b, "userId");
        return "";
    }

    static JsonObject rentOf(String houseId) { return first("rents", "houseId", houseId); }

    /** A binding (or a declare, shaped as one) as the app's House. */
    static JsonObject houseView(JsonObject b) {
        String hid = s(b, "houseId");
        JsonObject h = house(hid), u = first("users", "id", s(b, "userId")), rent = rentOf(hid);
        return o("id", s(b, "id"), "houseId", hid, "houseName", houseName(h), "communityId", s(comm, "id"),
                "communityName", s(comm, "name"), "communityImg", s(comm, "image"),
                "imageUrl", s(u, "headImage").isEmpty() ? s(comm, "image") : s(u, "headImage"), "createTime", s(b, "createTime"),
                "userName", name(u), "applyType", b.has("users") ? "同住人申报" : "房屋绑定申请", "userType", s(b, "userType"),
                "lockNo", s(h, "lockNo"), "propertyOwner", ownerId(hid), "rentId", s(rent, "rentId"),
                "memberType", b.has("memberType") ? n(b, "memberType") : -1, "approveResultValue", n(b, "approveResultValue"),
                "isAuthentication", n(u, "isAuthentication"), "userTypeValue", n(b, "userTypeValue"),
                "housePurpose", n(h, "housePurpose"), "modelType", n(comm, "moduleType"), "applyTypeValue", b.has("users") ? 3 : 1);
    }

    static JsonObject family(JsonObject f) {
        JsonObject v = f.deepCopy(), u = first("users", "telphone", s(f, "telphone"));
        v.addProperty("isBound", u != null && bound(u, s(f, "houseId"), false) != null ? 1 : 0);
        return v;
    }

    static JsonObject vehicle(JsonObject v) {
        JsonObject j = v.deepCopy();
        j.addProperty("houseIds", String.join(",", ids(v)));
        j.addProperty("isBound", 1);
        return j;
    }

    static List<String> ids(JsonObject v) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : v.getAsJsonArray("houses")) l.add(e.getAsString());
        return l;
    }

    static JsonObject tenant(JsonObject u) {
        return o("id", s(u, "id"), "userName", name(u), "cardId", s(u, "idCard"), "certType", "1", "telphone", s(u, "telphone"),
                "register", true, "rentUser", true, "sex", -1);
    }

    static JsonObject rentView(JsonObject h) {
        JsonObject rent = rentOf(s(h, "id")), lock = first("locks", "houseId", s(h, "id"));
        JsonArray users = rent == null ? new JsonArray() : rent.getAsJsonArray("users");
        return o("houseId", s(h, "id"), "rentId", s(rent, "rentId"), "houseAddress", address(h), "houseArea", s(h, "houseArea"),
                "rentRoom", n(h, "rentRoom"), "userCount", users.size(), "startTime", s(rent, "startTime"), "endTime", s(rent, "endTime"),
                "constractOne", s(rent, "constractOne"), "constractTwo", s(rent, "constractTwo"), "constractThree", s(rent, "constractThree"),
                "lockNo", s(h, "lockNo"), "lockStatus", n(lock, "status"), "power", n(lock, "power"), "indication", n(lock, "indication"),
                "users", users);
    }

    /** Adds the tenants to the house's lease: each gets an id, and a registered one (by phone) a tenant binding. */
    static void addTenants(JsonObject rent, JsonArray users) {
        if (users == null) return;
        for (JsonElement e : users) {
            JsonObject tn = e.getAsJsonObject().deepCopy(), u = first("users", "telphone", s(tn, "telphone"));
            String id = u != null ? s(u, "id") : s(tn, "id").isEmpty() ? newId() : s(tn, "id");
            JsonArray all = rent.getAsJsonArray("users");
            for (int i = all.size() - 1; i >= 0; i--) if (s(all.get(i).getAsJsonObject(), "id").equals(id)) all.remove(i);
            tn.addProperty("id", id);
            tn.addProperty("register", u != null);
            tn.addProperty("rentUser", true);
            all.add(tn);
            if (u != null && bound(u, s(rent, "houseId"), false) == null)
                t("bindings").add(o("id", newId(), "userId", id, "houseId", s(rent, "houseId"), "userTypeValue", 1, "userType", "租客",
                        "memberType", -1, "approveResultValue", 1, "createTime", now()));
        }
    }

    static JsonObject report(JsonObject d) {
        JsonObject h = house(s(d, "houseId")), rent = rentOf(s(d, "houseId")), v = d.deepCopy();
        v.addProperty("houseName", address(h));
        v.addProperty("rentRoom", n(h, "rentRoom"));
        v.addProperty("roomArea", s(h, "houseArea"));
        v.addProperty("userCount", d.getAsJsonArray("users").size() + 1);
        v.add("rentVO", o("startTime", s(rent, "startTime"), "endTime", s(rent, "endTime"), "constractOne", s(rent, "constractOne"),
                "constractTwo", s(rent, "constractTwo"), "constractThree", s(rent, "constractThree")));
        v.add("userInfo", tenant(first("users", "id", s(d, "userId"))));
        return v;
    }

    static String dicName(String id) { JsonObject d = first("complainDic", "id", id); return d == null ? "" : s(d, "name"); }

    static void on(String path, Route r) { ROUTES.put(path, r); }

    static {
        // ---------- account (userRegister/noLogin/* need no token)
        on("userRegister/noLogin/sendMsg", r -> {
            String phone = phone(r.p("phone")), type = r.p("type");
            boolean known = first("users", "telphone", phone) != null, fresh = "0".equals(type) || "3".equals(type);
            if (known && fresh) throw new Refused("该手机号已注册");
            if (!known && !fresh) throw new Refused("该手机号未注册");
            String code = String.format("%06d", RND.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("[backend] SMS code for " + phone + ": " + code);
            return null;
        });
        on("userRegister/noLogin/register", r -> {
            String phone = phone(r.p("phone"));
            if (first("users", "telphone", phone) != null) throw new Refused("该手机号已注册");
            checkCode(phone, r.p("code"));
            JsonObject u = o("id", newId(), "telphone", phone, "password", r.p("password") == null ? "" : r.p("password"),
                    "nickName", "用户" + phone.substring(7), "realName", "", "headImage", "", "isAuthentication", 0, "idCard", "");
            t("users").add(u);
            return session(u);
        });
        on("userRegister/noLogin/login", r -> {
            String phone = r.p("phone"), pwd = r.p("password");
            JsonObject u = must(first("users", "telphone", phone), "该手机号未注册");
            if (pwd != null) {
                if (pwd.isEmpty() || !pwd.equals(s(u, "password"))) throw new Refused("密码错误");
            } else checkCode(phone, r.p("code"));
            return session(u);
        });
        on("userRegister/noLogin/LoginByFaceOrFinger", r -> session(must(first("users", "id", issued.get(r.token)), "指纹登录已失效，请使用密码登录")));
        on("userRegister/updatePassword", r -> {
            String pwd = r.p("password");
            if (!s(r.user, "telphone").equals(r.p("telphone"))) throw new Refused("手机号与当前账号不符");
            if (pwd == null || pwd.isEmpty() || !pwd.equals(r.p("rePassword"))) throw new Refused("两次输入的密码不一致");
            checkCode(s(r.user, "telphone"), r.p("code"));
            r.user.addProperty("password", pwd);
            return null;
        });
        on("userRegister/updateTelPhone", r -> {
            String phone = phone(r.p("reTelPhone"));
            if (!s(r.user, "telphone").equals(r.p("telphone"))) throw new Refused("原手机号与当前账号不符");
            if (first("users", "telphone", phone) != null) throw new Refused("该手机号已注册");
            checkCode(phone, r.p("code"));
            r.user.addProperty("telphone", phone);
            return null;
        });
        on("userRegister/out", r -> {
            tokens.remove(r.token);
            return null;
        });
        on("userRegister/updateNickName", r -> {
            r.user.addProperty("nickName", r.need("请输入昵称", "nickName").trim());
            return person(r.user, r.token);
        });
        on("userRegister/updateHeadImage", r -> {
            r.user.addProperty("headImage", img(r.p("headImage")));
            return person(r.user, r.token);
        });
        on("userRegister/getQRCode", r -> "ICPUSER" + s(r.user, "id"));
        // ---------- identity
        on("userInfo/verifyIdentity/getFaceId", r -> o("faceId", "FACE" + newId(), "idNo", r.p("idNo"), "name", r.p("name")));
        on("userInfo/verifyIdentity/updateUserInfoImg", r -> {
            String name = r.need("请输入姓名", "name"), idNo = r.need("请输入正确的身份证号", "idNo"), face = r.need("请上传人脸照片", "imgStr");
            if (!idNo.matches("\\d{17}[\\dX]")) throw new Refused("请输入正确的身份证号");
            r.user.addProperty("idCard", idNo);
            r.user.addProperty("realName", name);
            r.user.addProperty("faceImage", img(face));
            r.user.addProperty("isAuthentication", 1);
            return o("imgUrl", s(r.user, "faceImage"));
        });
        on("userInfo/verifyIdentity/userInfoImg", r -> o("imgUrl", s(must(first("users", "idCard", r.p("idNo")), "未找到该用户的人脸信息"), "faceImage")));
        on("userInfo/isRegister", r -> {
            JsonObject u = first("users", "idCard", r.p("cardId"));
            if (u == null) u = first("relations", "idCard", r.p("cardId"));
            boolean reg = u != null && u.has("password");
            return o("id", reg ? s(u, "id") : "", "register", reg, "telephone", s(u, "telphone"));
        });
        // ---------- address levels
        on("area/findAll", r -> kids(null, "area"));
        on("areaConfig/query/area", r -> kids(r.p("parentId"), "area"));
        on("communityStage/findAllByAreaId", r -> s(comm, "streetCode").equals(r.p("streetCode")) ? kids(s(comm, "id"), "community") : new ArrayList<JsonObject>());
        on("build/findAllByCommunityStageId", r -> kids(r.p("communityStageId"), "community"));
        on("buildUnit/findAllByBuildId", r -> kids(r.p("buildId"), "community"));
        on("communityHouse/findAllByBuildUnitId", r -> kids(r.p("buildUnitId"), "community"));
        on("community/findByAreaId", r -> s(comm, "streetCode").equals(r.p("areaId"))
                ? Collections.singletonList(o("id", s(comm, "id"), "name", s(comm, "name"))) : new ArrayList<JsonObject>());
        on("communityHouse/findAllByCommunityId", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : nodes.values()) if (house(s(n, "id")) != null && s(comm, "id").equals(r.p("communityId")))
                out.add(o("id", s(n, "id"), "name", houseName(n)));
            return out;
        });
        // ---------- houses and bindings
        on("userHouse/findUserTypeByHouseId", r -> {
            JsonObject h = must(house(r.p("houseId")), "房屋不存在");
            String owner = ownerId(s(h, "id"));
            boolean owned = !owner.isEmpty() && !owner.equals(s(r.user, "id"));
            return o("userTypeValue", owned ? 1 : 0, "userTypeName", owned ? "家属" : "业主", "moduleType", n(comm, "moduleType"),
                    "housePurpose", n(h, "housePurpose"));
        });
        on("userHouse/saveOrUpdate", r -> {
            JsonObject h = must(house(r.p("houseId")), "房屋不存在");
            String hid = s(h, "id");
            for (JsonObject b : t("bindings"))
                if (s(b, "userId").equals(s(r.user, "id")) && s(b, "houseId").equals(hid) && n(b, "approveResultValue") != 2)
                    throw new Refused("您已绑定或申请过该房屋");
            boolean owner = ownerId(hid).isEmpty();
            String rel = r.p("relationship");
            if (owner) {
                // The property office's check of the certificate is not part of the app: an owner is approved at once.
                h.addProperty("housePurpose", "0".equals(r.p("housePurpose")) ? 0 : 1);
                h.addProperty("rentRoom", r.p("houseNum"));
                h.addProperty("houseArea", r.p("houseArea"));
                h.addProperty("certificate", img(r.p("imageBase64")));
            }
            JsonObject b = o("id", newId(), "userId", s(r.user, "id"), "houseId", hid, "userTypeValue", owner ? 0 : 1,
                    "userType", owner ? "业主" : "4".equals(rel) ? "租客" : "5".equals(rel) ? "同住人" : "家属", "memberType", owner || rel == null || rel.isEmpty() ? -1 : Integer.parseInt(rel),
                    "approveResultValue", owner ? 1 : 0, "createTime", now());
            t("bindings").add(b);
            return houseView(b);
        });
        on("userHouse/findUserHouseByType", r -> {
            String type = r.p("type"), me = s(r.user, "id");
            List<JsonObject> out = new ArrayList<>();
            if ("2".equals(type) || "3".equals(type)) {
                List<JsonObject> apps = new ArrayList<>(t("bindings"));
                apps.addAll(t("declares"));
                for (JsonObject a : apps)
                    if (!s(a, "userId").equals(me) && bound(r.user, s(a, "houseId"), true) != null
                            && (n(a, "approveResultValue") == 0) == "2".equals(type)) out.add(houseView(a));
                return newest(out);
            }
            for (JsonObject b : t("bindings"))
                if (s(b, "userId").equals(me) && (!"5".equals(type) || n(b, "approveResultValue") == 1)) out.add(houseView(b));
            return out;
        });
        on("userHouse", r -> {
            if (!"DELETE".equals(r.method)) throw new Refused("请求方式错误");
            JsonObject b = must(first("bindings", "id", r.t(0)), "记录不存在");
            if (!s(b, "userId").equals(s(r.user, "id")) && bound(r.user, s(b, "houseId"), true) == null) throw new Refused("无权解绑该房屋");
            t("bindings").remove(b);
            return null;
        });
        // the command that the door's Bluetooth module takes: A1 (open) and the lock's number in ASCII, as hex
        on("userHouse/bluetoothOpen", r -> {
            mustBind(r, r.p("houseId"));
            String lockNo = s(house(r.p("houseId")), "lockNo"), hex = "A1";
            if (lockNo.isEmpty()) throw new Refused("该房屋未安装门锁");
            for (byte b : lockNo.getBytes(StandardCharsets.US_ASCII)) hex += String.format("%02X", b);
            return hex;
        });
        on("communityHouse/updateHouse", r -> {
            mustOwn(r, r.p("houseId"));
            house(r.p("houseId")).addProperty("housePurpose", Integer.parseInt(r.p("housePurpose")));
            return null;
        });
        on("declare/approve", r -> {
            if ("GET".equals(r.method)) return o("isAuthentication", n(r.user, "isAuthentication"));
            int state = Integer.parseInt(r.p("state"));
            if (state != 1 && state != 2) throw new Refused("请选择审核结果");
            boolean declare = "3".equals(r.p("type"));
            JsonObject a = must(first(declare ? "declares" : "bindings", "id", r.p("id")), "申请不存在");
            mustOwn(r, s(a, "houseId"));
            a.addProperty("approveResultValue", state);
            a.addProperty("approveResult", state);
            a.addProperty("approveIdea", r.p("reason"));
            a.addProperty("approveTime", now());
            JsonObject u = first("users", "id", s(a, "userId"));
            if (!declare && state == 1 && where(t("relations"), f -> s(f, "houseId").equals(s(a, "houseId"))
                    && s(f, "telphone").equals(s(u, "telphone"))).isEmpty())
                t("relations").add(o("id", newId(), "houseId", s(a, "houseId"), "userName", name(u), "telphone", s(u, "telphone"),
                        "idCard", s(u, "idCard"), "imageUrl", s(u, "headImage"), "type", String.valueOf(Math.max(0, n(a, "memberType"))),
                        "isAuthentication", n(u, "isAuthentication")));
            return null;
        });
        // ---------- family members (FamilyServer)
        on("userRelation/getUserRelationList", r -> {
            String hid = r.p("houseId");
            mustBind(r, hid);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : t("relations")) if (s(f, "houseId").equals(hid)) out.add(family(f));
            return page(out, r);
        });
        on("userRelation/insertUserRelation", r -> {
            String hid = r.p("houseId"), phone = phone(r.p("telphone"));
            mustOwn(r, hid);
            if (!where(t("relations"), f -> s(f, "houseId").equals(hid) && s(f, "telphone").equals(phone)).isEmpty())
                throw new Refused("该成员已存在");
            JsonObject f = o("id", newId(), "houseId", hid, "userName", r.need("请输入成员姓名", "userName"), "telphone", phone, "idCard", r.p("idCard"),
                    "imageUrl", img(r.p("imageBase64")), "realImage", img(r.p("realImageBase64")), "type", r.p("type"),
                    "isAuthentication", img(r.p("realImageBase64")).isEmpty() ? 0 : 1, "createTime", now());
            t("relations").add(f);
            return family(f);
        });
        on("userRelation/deleteUserRelation", r -> {
            JsonObject f = must(first("relations", "id", r.t(0) != null ? r.t(0) : r.p("id")), "成员不存在");
            mustOwn(r, s(f, "houseId"));
            t("relations").remove(f);
            return null;
        });
        on("userRelation/updateUserRelation", r -> {
            JsonObject f = must(first("relations", "id", r.p("id")), "成员不存在");
            mustOwn(r, s(f, "houseId"));
            if (family(f).get("isBound").getAsInt() == 1) throw new Refused("该成员已绑定房屋，不可修改");
            f.addProperty("userName", r.p("userName"));
            f.addProperty("telphone", phone(r.p("telphone")));
            f.addProperty("type", r.p("type"));
            if (!img(r.p("imageBase64")).isEmpty()) f.addProperty("imageUrl", img(r.p("imageBase64")));
            if (!img(r.p("baseFileBase64")).isEmpty()) { f.addProperty("realImage", img(r.p("baseFileBase64"))); f.addProperty("isAuthentication", 1); }
            return family(f);
        });
        // ---------- vehicles (VehicleServer)
        on("vehicle/listVehicles", r -> {
            String hid = r.p("houseId");
            mustBind(r, hid);
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : t("vehicles")) if (ids(v).contains(hid)) out.add(vehicle(v));
            return out;
        });
        on("vehicle/saveVehicle", r -> {
            String plate = r.need("请输入车牌号", "licensePlateNumber"), vid = r.p("vehicleHouseId");
            JsonObject v = vid == null || vid.isEmpty() ? null : must(first("vehicles", "id", vid), "车辆不存在");
            JsonObject same = first("vehicles", "vehicleNumber", plate);
            if (same != null && same != v) throw new Refused("该车辆已登记");
            if (v == null) {
                String id = newId();
                v = o("id", id, "vehicleHouseId", id, "houses", new JsonArray(), "userId", s(r.user, "id"), "vehicleStatus", "1", "idea", "");
                t("vehicles").add(v);
            }
            JsonArray binds = r.arr("bindHouseIds");
            if (binds != null) {
                JsonArray houses = new JsonArray();
                for (JsonElement e : binds) houses.add(s(mustBind(r, s(e.getAsJsonObject(), "houseId")), "houseId"));
                v.add("houses", houses);
            }
            if (v.getAsJsonArray("houses").size() == 0) { t("vehicles").remove(v); throw new Refused("请选择绑定的房屋"); }
            v.addProperty("vehicleNumber", plate);
            v.addProperty("type", Integer.parseInt(r.p("vehicleType")));
            v.addProperty("ownerName", r.p("ownerName"));
            v.addProperty("ownerPhone", r.p("ownerPhone"));
            v.addProperty("bodyColor", r.p("bodyColor"));
            v.addProperty("licensePlateColor", r.p("licensePlateColor"));
            if (!img(r.p("vehicleBase64")).isEmpty()) v.addProperty("licenseUrl", img(r.p("vehicleBase64")));
            v.addProperty("approveResult", "0");
            return vehicle(v);
        });
        on("vehicleHouse/delete", r -> {
            JsonObject v = must(first("vehicles", "id", r.p("vehicleHouseId")), "车辆不存在");
            mustBind(r, r.p("houseId"));
            JsonArray houses = v.getAsJsonArray("houses");
            for (int i = houses.size() - 1; i >= 0; i--) if (houses.get(i).getAsString().equals(r.p("houseId"))) houses.remove(i);
            if (houses.size() == 0) t("vehicles").remove(v);
            return null;
        });
        on("vehicleHouse/getVehicleHouseDetail", r -> vehicle(must(first("vehicles", "id", r.p("vehicleHouseId")), "车辆不存在")));
        // ---------- visitors
        on("inviteHouse/addInviteHouse", r -> {
            JsonObject h = house(r.p("houseId"));
            mustBind(r, r.p("houseId"));
            String id = newId(), url = BackendServer.start() + "inviteHouse/share/" + id;
            t("invites").add(o("id", id, "houseId", s(h, "id"), "houseName", address(h), "userId", s(r.user, "id"),
                    "inviteeName", r.need("请输入访客姓名", "inviteeName"), "inviteePhone", r.p("inviteePhone"), "inviteeId", r.p("inviteeId"),
                    "inviteStartTime", r.p("startDate"), "inviteEndTime", r.p("endDate"), "redirectUrl", url, "createTime", now()));
            return o("shareUrl", url);
        });
        on("inviteHouse/share", r -> must(first("invites", "id", r.t(0)), "邀请不存在"));
        on("inviteHouse/findInviteHistoryByHouseId", r -> {
            mustBind(r, r.p("houseId"));
            String today = now("yyyy-MM-dd");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject i : where(t("invites"), x -> s(x, "houseId").equals(r.p("houseId")))) {
                JsonObject v = i.deepCopy();
                v.addProperty("inviteStatus", day(s(i, "inviteEndTime")).compareTo(today) < 0 ? 2 : day(s(i, "inviteStartTime")).compareTo(today) <= 0 ? 1 : 0);
                out.add(v);
            }
            return newest(out);
        });
        on("inviteHouse/findInvitedByHouseId", r -> {
            mustBind(r, r.p("houseId"));
            Map<String, JsonObject> out = new LinkedHashMap<>();
            for (JsonObject i : where(t("invites"), x -> s(x, "houseId").equals(r.p("houseId"))))
                out.put(s(i, "inviteePhone"), o("userName", s(i, "inviteeName"), "telphone", s(i, "inviteePhone"), "inviteeId", s(i, "inviteeId")));
            return new ArrayList<>(out.values());
        });
        // ---------- public repairs
        on("repair/getRepairType", r -> t("repairTypes"));
        on("repair/insertRepairInfo", r -> {
            JsonObject h = house(r.p("houseId")), type = must(first("repairTypes", "id", r.p("repairTypeId")), "请选择报修类型");
            mustBind(r, r.p("houseId"));
            JsonObject rec = o("id", newId(), "houseId", s(h, "id"), "userId", s(r.user, "id"), "createTime", now(), "userName", name(r.user),
                    "typeName", s(type, "typeName"), "houseName", address(h), "houseNum", address(h), "repairDescription", r.need("请输入报修描述", "repairDescription"),
                    "result", "", "photo1Url", img(r.p("photo1")), "photo2Url", img(r.p("photo2")), "photo3Url", img(r.p("photo3")), "repairStatus", 1);
            rec.addProperty("code", "BX" + now("yyyyMMdd") + s(rec, "id"));
            t("repairs").add(rec);
            return rec;
        });
        on("repair/getRepairList", r -> page(newest(where(t("repairs"), x -> s(x, "houseId").equals(r.p("houseId"))
                && s(x, "repairStatus").equals(r.p("repairStatus")))), r));
        // ---------- lock repairs
        on("lock/add/repair", r -> {
            JsonObject h = house(r.p("houseId"));
            mustBind(r, r.p("houseId"));
            if (s(h, "lockNo").isEmpty()) throw new Refused("该房屋未安装门锁");
            JsonArray imgs = r.arr("images") == null ? new JsonArray() : r.arr("images");
            String id = newId();
            JsonObject rec = o("id", id, "applyNo", "WX" + now("yyyyMMdd") + id, "userId", s(r.user, "id"),
                    "houseId", s(h, "id"), "createTime", now(), "name", name(r.user), "houseAddress", address(h), "lockNo", s(h, "lockNo"),
                    "phone", r.p("phone"), "personType", r.p("personType"), "type", r.p("type"), "status", "0", "reason", r.p("reason"),
                    "subDate", "", "subTime", "", "dealTime", "", "checkTime", "", "repairDescription", "");
            for (int i = 0; i < 3; i++) rec.addProperty("proof" + (i + 1), i < imgs.size() ? img(imgs.get(i).getAsString()) : "");
            t("lockRepairs").add(rec);
            return rec;
        });
        // /{index}/{size}/{pageType}: 1 the unhandled repairs (status 0 pending, 1 in progress), 2 the handled ones
        on("lock/queryRepair", r -> page(newest(where(t("lockRepairs"), x -> s(x, "userId").equals(s(r.user, "id"))
                && (r.t(2) == null || "2".equals(r.t(2)) == n(x, "status") >= 2))), r));
        on("lock/query", r -> must(first("lockRepairs", "id", r.p("id")), "记录不存在"));
        // ---------- locks and lock bookings
        on("communityHouse/query/myHouse", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : where(t("bindings"), x -> bound(r.user, s(x, "houseId"), true) == x && s(house(s(x, "houseId")), "lockNo").isEmpty()))
                out.add(o("id", s(b, "houseId"), "address", address(house(s(b, "houseId")))));
            return out;
        });
        on("communityHouse/query/lock/bindHouse", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : where(t("bindings"), x -> bound(r.user, s(x, "houseId"), false) == x && !s(house(s(x, "houseId")), "lockNo").isEmpty())) {
                JsonObject h = house(s(b, "houseId"));
                out.add(o("id", s(h, "id"), "address", address(h), "lockNo", s(h, "lockNo"), "propertyOwner", ownerId(s(h, "id"))));
            }
            return out;
        });
        on("order/date", r -> {
            List<JsonObject> out = new ArrayList<>();
            Calendar c = Calendar.getInstance();
            JsonObject booking = seed.getAsJsonObject("lockBooking");
            for (int i = 0; i < n(booking, "days"); i++) {
                c.add(Calendar.DAY_OF_MONTH, 1);
                String d = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                JsonArray times = new JsonArray();
                for (JsonElement e : booking.getAsJsonArray("times")) {
                    JsonObject tm = e.getAsJsonObject().deepCopy();
                    tm.addProperty("canCheck", where(t("lockApplies"), a -> s(a, "subDate").equals(d) && s(a, "timeCode").equals(s(tm, "code"))).isEmpty() ? 0 : 1);
                    times.add(tm);
                }
                out.add(o("date", d, "orderTimes", times));
            }
            return out;
        });
        on("lock/add", r -> {
            JsonObject h = house(r.p("houseId"));
            mustOwn(r, r.p("houseId"));
            if (!s(h, "lockNo").isEmpty()) throw new Refused("该房屋已申请门锁");
            String date = r.need("请选择预约时间", "subDate"), code = r.need("请选择预约时间", "timeCode");
            if (!where(t("lockApplies"), a -> s(a, "subDate").equals(date) && s(a, "timeCode").equals(code)).isEmpty())
                throw new Refused("该时段已被预约，请选择其他时段");
            String id = newId(), lockNo = "LK" + s(h, "id") + id;
            t("lockApplies").add(o("id", id, "applyNo", "SQ" + now("yyyyMMdd") + id, "userId", s(r.user, "id"),
                    "houseId", s(h, "id"), "houseAddress", address(h), "phone", r.p("phone"), "subDate", r.p("subDate"), "subTime", r.p("subTime"),
                    "timeCode", r.p("timeCode"), "status", "0", "createTime", now(), "dealTime", ""));
            // The lock is booked for installation at the chosen time; it is listed from now on.
            h.addProperty("lockNo", lockNo);
            t("locks").add(o("lockNo", lockNo, "houseId", s(h, "id"), "houseAddress", address(h), "status", "0",
                    "dealTime", r.p("subDate") + " " + r.p("subTime"), "power", 100, "indication", 100));
            return null;
        });
        on("lock/queryApply", r -> page(newest(where(t("lockApplies"), a -> s(a, "userId").equals(s(r.user, "id")))), r));
        on("lock/queryLock", r -> page(where(t("locks"), l -> bound(r.user, s(l, "houseId"), false) != null), r));
        on("lock/query/protocol", r -> s(seed, "lockProtocolUrl"));
        on("lock/operate", r -> {
            JsonObject l = must(first("locks", "lockNo", r.p("lockNo")), "门锁不存在");
            mustOwn(r, s(l, "houseId"));
            if ("2".equals(s(l, "status"))) throw new Refused("门锁已欠费，无法操作");
            l.addProperty("status", "1".equals(r.p("operate")) ? "1" : "0");
            return null;
        });
        on("house/getLock", r -> s(house(r.p("houseId")), "lockNo").isEmpty() ? 0 : 1);
        // ---------- leases
        on("rentHouse/queryRentHouse", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject b : where(t("bindings"), x -> bound(r.user, s(x, "houseId"), true) == x && n(house(s(x, "houseId")), "housePurpose") == 0))
                out.add(rentView(house(s(b, "houseId"))));
            return out;
        });
        on("rentHouse/detail", r -> {
            mustBind(r, r.t(0));
            return rentView(house(r.t(0)));
        });
        Route saveRent = r -> {
            String hid = r.p("houseId");
            mustOwn(r, hid);
            JsonObject rent = rentOf(hid);
            boolean contract = r.p("startTime") != null && !r.p("startTime").isEmpty();
            if (rent == null) {
                if (!contract) throw new Refused("请先签订租赁合同");
                rent = o("rentId", newId(), "houseId", hid, "users", new JsonArray());
                t("rents").add(rent);
            }
            if (contract) for (String k : new String[]{"startTime", "endTime", "constractOne", "constractTwo", "constractThree"})
                rent.addProperty(k, k.startsWith("constract") ? img(r.p(k)) : r.p(k));
            addTenants(rent, r.arr("users"));
            return rentView(house(hid));
        };
        on("rentHouse/saveOrUpdateRentHouse", saveRent);
        on("rentHouse/insertRentUser", saveRent);
        on("rentHouse/deleteRentUser", r -> {
            mustOwn(r, r.t(0));
            JsonArray users = must(rentOf(r.t(0)), "租赁信息不存在").getAsJsonArray("users");
            for (int i = users.size() - 1; i >= 0; i--) if (s(users.get(i).getAsJsonObject(), "id").equals(r.t(1))) users.remove(i);
            t("bindings").removeIf(b -> s(b, "houseId").equals(r.t(0)) && s(b, "userId").equals(r.t(1)) && "租客".equals(s(b, "userType")));
            return null;
        });
        on("rentHouse/checkOut", r -> {
            if (bound(r.user, r.t(0), true) != null) { // the landlord ends the lease: the tenants leave with it
                t("rents").remove(must(rentOf(r.t(0)), "租赁信息不存在"));
                t("bindings").removeIf(b -> s(b, "houseId").equals(r.t(0)) && "租客".equals(s(b, "userType")));
                return null;
            }
            JsonObject b = must(bound(r.user, r.t(0), false), "您未租住该房屋");
            if (!"租客".equals(s(b, "userType"))) throw new Refused("您不是该房屋的租客");
            JsonArray users = rentOf(r.t(0)).getAsJsonArray("users");
            for (int i = users.size() - 1; i >= 0; i--) if (s(users.get(i).getAsJsonObject(), "id").equals(s(r.user, "id"))) users.remove(i);
            t("bindings").remove(b);
            return null;
        });
        // ---------- cohabitant reports (ReportServer)
        on("declare/saveOrUpdate", r -> {
            String hid = r.p("houseId");
            mustBind(r, hid);
            JsonArray users = r.arr("users");
            if (users == null || users.size() == 0) throw new Refused("请添加同住人");
            JsonObject d = o("id", newId(), "houseId", hid, "userId", s(r.user, "id"), "type", r.p("type"), "rentId", r.p("rentId"),
                    "users", users, "createTime", now(), "approveResult", 0, "approveIdea", "", "approveTime", "");
            t("declares").add(d);
            return report(d);
        });
        on("declare/queryDeclareList", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject d : t("declares")) if (s(d, "userId").equals(s(r.user, "id"))) out.add(report(d));
            return page(newest(out), r);
        });
        on("declare/queryDetail", r -> report(must(first("declares", "id", r.t(0) != null ? r.t(0) : r.p("id")), "申报不存在")));
        // ---------- complaints
        on("complain/dic/getTree", r -> where(t("complainDic"), d -> s(d, "parentId").equals(r.p("parentId"))));
        on("complain/saveOrUpdate", r -> {
            mustBind(r, r.p("houseId"));
            if (dicName(r.p("type")).isEmpty() || dicName(r.p("descType")).isEmpty()) throw new Refused("请选择投诉类型");
            JsonObject c = o("id", newId(), "userId", s(r.user, "id"), "houseId", r.p("houseId"), "type", dicName(r.p("type")),
                    "descType", dicName(r.p("descType")), "complainDescription", r.p("complainDescription"), "createTime", now(),
                    "checkTime", "", "result", "", "dealStatus", "0");
            for (int i = 1; i <= 3; i++) c.addProperty("proof" + i, img(r.p("proof" + i)));
            t("complaints").add(c);
            return c;
        });
        on("complain/queryList", r -> page(newest(where(t("complaints"), c -> s(c, "userId").equals(s(r.user, "id")))), r));
        on("complain/detail", r -> must(first("complaints", "id", r.t(0)), "投诉不存在"));
        // ---------- feedback
        on("feedback/save", r -> {
            t("feedbacks").add(o("id", newId(), "userId", s(r.user, "id"), "content", r.need("请输入反馈内容", "content"),
                    "contact", r.p("contact"), "createTime", now()));
            return null;
        });
        // ---------- community content
        on("banner/getBannerList", r -> seed.get("banners"));
        on("helpContact/getHelpContactList", r -> seed.get("helpContacts"));
        on("helpContact/getNewsList", r -> s(comm, "id").equals(r.t(0)) ? seed.get("news") : new JsonArray());
        on("community/module/queryModules", r -> house(r.p("houseId")) == null ? new JsonArray() : seed.get("modules"));
        on("version/getVersion", r -> must(seed.getAsJsonObject("versions").getAsJsonObject(r.t(0)), "暂无版本信息"));
        on("help/getHelpList", r -> page(where(t("questions"), q -> s(q, "question").contains(r.p("question") == null ? "" : r.p("question"))), r));
        on("messageInfo/findNewestMessageInfo", r -> {
            List<JsonObject> l = notices(r.p("communityId"));
            return o("PropertyMsg", first(l, "1"), "SystemMsg", first(l, "2"));
        });
        on("messageInfo", r -> {
            if ("GET".equals(r.method)) {
                boolean unread = false;
                for (JsonObject m : notices(r.p("communityId"))) unread |= s(m, "createTime").compareTo(s(r.user, "readTime")) > 0;
                return o("hasUnReadMessage", String.valueOf(unread));
            }
            r.user.addProperty("readTime", now());
            return page(where(notices(r.p("communityId")), m -> s(m, "messageType").equals(r.p("messageType"))), r);
        });
    }

    static String day(String d) {
        String[] p = d.split("-");
        return p.length < 3 ? d : String.format("%s-%02d-%02d", p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /** The community's notices, newest (by createTime) first. */
    static List<JsonObject> notices(String communityId) {
        List<JsonObject> l = s(comm, "id").equals(communityId) ? new ArrayList<>(t("notices")) : new ArrayList<>();
        l.sort((a, b) -> s(b, "createTime").compareTo(s(a, "createTime")));
        return l;
    }

    static JsonObject first(List<JsonObject> l, String type) {
        for (JsonObject m : l) if (s(m, "messageType").equals(type)) return m;
        return null;
    }
}
