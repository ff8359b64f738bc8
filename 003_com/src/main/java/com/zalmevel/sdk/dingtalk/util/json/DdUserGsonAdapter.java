/*
 * Converts DdUser to and from JSON for Gson. deserialize reads a user object whose keys may arrive
 * in two spellings, such as isAdmin or admin, department or dept_id_list, and orgEmail or
 * org_email. For each pair it takes the first and falls back to the second, and it rebuilds
 * per-department maps from a brace-wrapped "id:value" string. serialize writes a different, mostly
 * snake_case key set, skips most null fields, and nests the department order and title lists only
 * when a department list is present. The adapter holds no state beyond its logger.
 */
package com.zalmevel.sdk.dingtalk.util.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zalmevel.emobile.core.util.BaseSettingUtils;
import com.zalmevel.sdk.dingtalk.bean.DdUser;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DdUserGsonAdapter implements JsonDeserializer<DdUser>, JsonSerializer<DdUser> {

	private static Logger logger = LoggerFactory.getLogger(DdUserGsonAdapter.class);

	@Override
	public DdUser deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		// getAsJsonObject throws IllegalStateException when the element is not a JSON object, so
		// only object input gets past this line.
		final JsonObject o = json.getAsJsonObject();

		DdUser user = new DdUser();

		user.setUserId(GsonHelper.getString(o, "userid"));
		user.setName(GsonHelper.getString(o, "name"));

		user.setActive(GsonHelper.getBoolean(o, "active"));

		String oids = GsonHelper.getString(o, "orderInDepts");
		// The removeStart and removeEnd calls turn null into null, so a missing key leads to the
		// else branch below. "{1:10,2:20}" becomes "1:10,2:20" and gives the map {1→10, 2→20},
		// while "{}" becomes "" and gives an empty map with no fallback.
		oids = StringUtils.removeEnd(StringUtils.removeStart(oids, "{"), "}");
		Map<Long, Long> orderInDepts = new LinkedHashMap<Long, Long>();
		if (oids != null) { // 解析 orderInDepts 字符串
			// One bad number stops the loop and is only logged. "1:10,x:5,3:30" keeps {1→10} and
			// drops the rest.
			try {
				for (String kvStr : oids.split(",")) {
					String[] kv = kvStr.split(":");
					// Pieces without a colon and pieces with a blank id are skipped rather than
					// failing.
					if (kv.length > 1 && StringUtils.isNotBlank(kv[0].trim())) {
						orderInDepts.put(Long.parseLong(kv[0].trim()), Long.parseLong(kv[1].trim()));
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else { // 各部门使用同一 order，缺省为 1
			// When no orderInDepts string is present, each department gets the same order.
			// department [5,7] with no "order" key gives {5→1, 7→1}, and with no department list
			// at all the map stays empty.
			Long[] departments = null;
			Long[] department = GsonHelper.getLongArray(o, "department");
			Long[] dept_id_list = GsonHelper.getLongArray(o, "dept_id_list");
			if (department != null) {
				departments = department;
			} else if (dept_id_list != null) {
				departments = dept_id_list;
			}
			Long _order = GsonHelper.getLong(o, "order");
			Long order = _order == null ? 1L : _order;
			if (departments != null) {
				for (Long dept : departments) {
					orderInDepts.put(dept, order);
				}
			}
		}
		user.setOrderInDepts(orderInDepts);

		// 是否管理员
		Boolean isAdmin = GsonHelper.getBoolean(o, "isAdmin");
		// The isAdmin key wins over admin. If neither is present, the setter is not called and
		// DdUser keeps its own value.
		Boolean admin = GsonHelper.getBoolean(o, "admin");
		if (isAdmin != null) {
			user.setIsAdmin(isAdmin);
		} else if (admin != null) {
			user.setIsAdmin(admin);
		}

		// 是否老板
		Boolean isBoss = GsonHelper.getBoolean(o, "isBoss");
		Boolean boss = GsonHelper.getBoolean(o, "boss");
		if (isBoss != null) {
			user.setIsBoss(isBoss);
		} else if (boss != null) {
			user.setIsBoss(boss);
		}

		// 唯一ID
		user.setUnionid(GsonHelper.getString(o, "unionid"));

		// Parsed the same way as orderInDepts, but values go through Boolean.parseBoolean, so
		// anything other than "true" (in any case) becomes false. An absent key leaves the map
		// empty, with no department-list fallback.
		String ilids = GsonHelper.getString(o, "isLeaderInDepts");
		ilids = StringUtils.removeEnd(StringUtils.removeStart(ilids, "{"), "}");
		Map<Long, Boolean> isLeaderInDepts = new LinkedHashMap<Long, Boolean>();
		if (ilids != null) {
			try {
				for (String kvStr : ilids.split(",")) {
					String[] kv = kvStr.split(":");
					if (kv.length > 1 && StringUtils.isNotBlank(kv[0].trim())) {
						isLeaderInDepts.put(Long.parseLong(kv[0].trim()), Boolean.parseBoolean(kv[1].trim()));
					}
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		user.setIsLeaderInDepts(isLeaderInDepts);

		user.setIsHide(GsonHelper.getBoolean(o, "isHide"));

		// Same precedence as above, with department before dept_id_list. If both are missing, the
		// setter is not called.
		Long[] department = GsonHelper.getLongArray(o, "department");
		Long[] dept_id_list = GsonHelper.getLongArray(o, "dept_id_list");
		if (department != null) {
			user.setDepartment(department);
		} else if (dept_id_list != null) {
			user.setDepartment(dept_id_list);
		}

		user.setPosition(GsonHelper.getString(o, "position"));
		// position is written first and then replaced by title whenever GsonHelper.isNull reports
		// position as absent or null.
		if (GsonHelper.isNull(o.get("position"))) { // 无 position 时取 title
			user.setPosition(GsonHelper.getString(o, "title"));
		}

		user.setExclusiveAccount(GsonHelper.getBoolean(o, "exclusive_account"));

		// 获取手机号
		String stateCode = GsonHelper.getString(o, "stateCode");
		// "86" keeps the bare number. Other codes become "+code-number", e.g. "1" and "5551234"
		// give "+1-5551234", unless the switch keeps it bare. A missing code keeps it bare and a
		// missing number leaves it unset.
		if ("86".equals(stateCode)) {
			// 国内手机号 直接获取手机号码
			user.setMobile(GsonHelper.getString(o, "mobile"));
		} else if (BaseSettingUtils.enabledSyncDDBusAccount()) {
			// 开关开启时直接获取手机号码
			user.setMobile(GsonHelper.getString(o, "mobile"));
		} else {
			// 国际手机号 +国际区号-手机号码
			String mobile = GsonHelper.getString(o, "mobile");
			user.setMobile(stateCode == null || mobile == null ? mobile : "+" + stateCode + "-" + mobile);
		}

		user.setTel(GsonHelper.getString(o, "tel"));

		user.setWorkPlace(GsonHelper.getString(o, "workPlace"));
		user.setRemark(GsonHelper.getString(o, "remark"));

		user.setEmail(GsonHelper.getString(o, "email"));
		// orgEmail is tried before org_email. With neither present, orgEmail is left untouched.
		if (GsonHelper.isNotNull(o.get("orgEmail"))) { // 获取企业邮箱
			user.setOrgEmail(GsonHelper.getString(o, "orgEmail"));
		} else if (GsonHelper.isNotNull(o.get("org_email"))) { // 获取企业邮箱
			user.setOrgEmail(GsonHelper.getString(o, "org_email"));
		}

		user.setAvatar(GsonHelper.getString(o, "avatar"));
		user.setJobnumber(GsonHelper.getString(o, "jobnumber"));

		user.setManagerUserid(GsonHelper.getString(o, "managerUserid"));
		user.setIsSenior(GsonHelper.getBoolean(o, "isSenior"));

		// Every extattr entry is copied as a string through GsonHelper.getAsString.
		// getAsJsonObject throws if extattr is present but not an object.
		if (GsonHelper.isNotNull(o.get("extattr"))) {
			JsonObject extattr = o.get("extattr").getAsJsonObject();
			for (Map.Entry<String, JsonElement> entry : extattr.entrySet()) {
				user.addExtAttr(entry.getKey(), GsonHelper.getAsString(entry.getValue()));
			}
		}

		return user;
	}

	@Override
	public JsonElement serialize(DdUser src, Type typeOfSrc, JsonSerializationContext context) {

		JsonObject o = new JsonObject();

		// Output keys differ from the input keys. For example, tel is written as "telephone",
		// jobnumber as "job_number" and isSenior as "senior_mode", so this output is not fed back
		// into deserialize.
		if (src.getUserId() != null) {
			o.addProperty("userid", src.getUserId());
		}

		if (src.getName() != null) {
			o.addProperty("name", src.getName());
		}

		// The isHide flag is written under "hide_mobile", not under "isHide", which is where
		// deserialize reads it.
		if (src.getIsHide() != null) {
			o.addProperty("hide_mobile", src.getIsHide());
		}

		if (src.getDepartment() != null) {
			// Builds a comma-joined string by putting a comma before each id and dropping the
			// first char. [5,7] gives ",5,7" and then "5,7", and an empty array gives "".
			StringBuilder sb = new StringBuilder();
			for (Long departId : src.getDepartment()) {
				sb.append(",");
				sb.append(departId);
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(0);
			}
			o.addProperty("dept_id_list", sb.toString());

			// 部门排序列表
			if (src.getOrderInDepts() != null) {
				JsonArray orderJa = new JsonArray();
				JsonObject orderJo = null;
				for (Map.Entry<Long, Long> entry : src.getOrderInDepts().entrySet()) {
					orderJo = new JsonObject();
					orderJo.addProperty("dept_id", entry.getKey());
					// A null order is written as 1, the same default deserialize uses.
					orderJo.addProperty("order", entry.getValue() == null ? Long.valueOf(1L) : entry.getValue());
					orderJa.add(orderJo);
				}
				o.add("dept_order_list", orderJa);
			}

			// 部门职位列表
			if (src.getPositionInDepts() != null) {
				JsonArray positionJa = new JsonArray();
				// Each (deptId, position) pair becomes one {dept_id, title} object, in the map's
				// iteration order.
				src.getPositionInDepts().forEach((deptId, position) -> {
					JsonObject orderJo = new JsonObject();
					orderJo.addProperty("dept_id", deptId);
					orderJo.addProperty("title", position);
					positionJa.add(orderJo);
				});
				o.add("dept_title_list", positionJa);
			}
		}

		if (src.getPosition() != null) {
			o.addProperty("title", src.getPosition());
		}

		if (src.getMobile() != null) {
			o.addProperty("mobile", src.getMobile());
		}

		if (src.getTel() != null) {
			o.addProperty("telephone", src.getTel());
		}

		if (src.getWorkPlace() != null) {
			o.addProperty("work_place", src.getWorkPlace());
		}

		if (src.getRemark() != null) {
			o.addProperty("remark", src.getRemark());
		}

		if (src.getEmail() != null) {
			o.addProperty("email", src.getEmail());
		}

		if (src.getOrgEmail() != null) {
			o.addProperty("org_email", src.getOrgEmail());
		}

		if (src.getJobnumber() != null) {
			o.addProperty("job_number", src.getJobnumber());
		}

		if (src.getIsSenior() != null) {
			o.addProperty("senior_mode", src.getIsSenior());
		}

		if (src.getManagerUserid() != null) {
			o.addProperty("manager_userid", src.getManagerUserid());
		}

		// Attributes go into one "extension" object. A later attribute with the same name replaces
		// the earlier value, because JsonObject keeps one entry per key.
		if (src.getExtAttrs().size() > 0) {
			JsonObject attrsJson = new JsonObject();
			for (DdUser.Attr attr : src.getExtAttrs()) {
				attrsJson.addProperty(attr.getName(), attr.getValue());
			}
			o.add("extension", attrsJson);
		}

		// 外部专属员工
		if (StringUtils.isNotBlank(src.getOuterExclusiveCorpid()) && StringUtils.isNotBlank(src.getOuterExclusiveUserid())) {
			// Both values must be non-blank. If only one is set, neither key is written.
			o.addProperty("outer_exclusive_corpid", src.getOuterExclusiveCorpid());
			o.addProperty("outer_exclusive_userid", src.getOuterExclusiveUserid());
		}

		// 独立账号
		if ((src.getExclusiveAccount() != null) && (src.getExclusiveAccount())) {
			// Runs only when exclusiveAccount is TRUE. The type, mobile and login id are added
			// even when null, and they then sit in the tree as JSON null entries.
			o.addProperty("exclusive_account", src.getExclusiveAccount());
			o.addProperty("exclusive_account_type", src.getExclusiveAccountType());
			o.addProperty("exclusive_mobile", src.getExclusiveMobile());
			o.addProperty("login_id", src.getLoginId());
			// 登录ID 同时以两种字段名写入
			o.addProperty("loginId", src.getLoginId());

			// 初始密码 可不填
			if (StringUtils.isNotBlank(src.getInitPassword())) {
				o.addProperty("init_password", src.getInitPassword());
			}

		}

		return o;
	}

}
