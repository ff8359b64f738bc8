/*
 * Drives the message-audit key routes through MockMvc over a full Spring context. One test walks
 * through create, list, update, fetch, delete and fetch again. The other checks that a repeated
 * corp/version pair and a missing corp id are both refused. Each check reads errcode, errmsg, list
 * or key from the JSON answer.
 */
package com.zalmevel.emobile.module.msgaudit.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * The key routes against MariaDB (a database of the tests); each test uses a corp id of its own.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/emobile_test?createDatabaseIfNotExist=true")
@AutoConfigureMockMvc
class CpMsgAuditKeyControllerTest {

    private static final String BASE = "/emp/admin/cp/msgaudit/key";

    @Autowired
    private MockMvc mvc;

    /**
     * A single save route both creates a key when the body has no id and updates one when it does,
     * as the expected "created" and "updated" messages show.
     */
    private ResultActions save(String body) throws Exception {
        return mvc.perform(post(BASE + "/save").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void createUpdateQueryDelete() throws Exception {
        String corp = UUID.randomUUID().toString();
        // A fresh random corp id keeps rows from earlier runs out of the query, so exactly one key
        // is listed.
        save("{\"cp_corp_id\":\"" + corp + "\",\"version\":1,\"remark\":\"a\"}").andExpect(jsonPath("$.errmsg").value("created"));

        String list = mvc.perform(get(BASE + "/query").param("cp_corp_id", corp))
                .andExpect(jsonPath("$.list", hasSize(1)))
                .andReturn().getResponse().getContentAsString();
        String id = JsonPath.read(list, "$.list[0].id");
        // The public key is captured here to check later that an update touching only the remark
        // leaves it unchanged.
        String publicKey = JsonPath.read(list, "$.list[0].publicKey");

        // This update sends only the id and the remark. The checks that follow expect corpId and
        // publicKey to survive, so save must merge the change into the stored key.
        save("{\"id\":\"" + id + "\",\"remark\":\"b\"}").andExpect(jsonPath("$.errmsg").value("updated"));
        mvc.perform(get(BASE + "/query/" + id))
                .andExpect(jsonPath("$.key.remark").value("b"))
                .andExpect(jsonPath("$.key.corpId").value(corp))
                .andExpect(jsonPath("$.key.publicKey").value(publicKey));

        mvc.perform(get(BASE + "/delete/" + id)).andExpect(jsonPath("$.errmsg").value("deleted"));
        // After the delete, fetching by id still answers, but with a null key.
        mvc.perform(get(BASE + "/query/" + id)).andExpect(jsonPath("$.key").value(nullValue()));
    }

    @Test
    void refusesDuplicateAndMissingFields() throws Exception {
        String body = "{\"cp_corp_id\":\"" + UUID.randomUUID() + "\",\"version\":2}";
        save(body).andExpect(jsonPath("$.errcode").value(0));
        // The first save of this body returned errcode 0. The identical second save must get 500
        // and the duplicate message, which names version=2.
        save(body).andExpect(jsonPath("$.errcode").value(500))
                .andExpect(jsonPath("$.errmsg").value("记录已存在[version=2]，请勿重复配置"));

        // A body without cp_corp_id is refused with 500 and a message that names cp_corp_id.
        save("{\"version\":3}").andExpect(jsonPath("$.errcode").value(500))
                .andExpect(jsonPath("$.errmsg").value("cp_corp_id不能为空"));
    }
}
