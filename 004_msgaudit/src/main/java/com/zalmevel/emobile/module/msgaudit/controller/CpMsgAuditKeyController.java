/*
 * Exposes admin REST endpoints under /emp/admin/cp/msgaudit/key for per-corp archive key records.
 * Save either creates or updates, chosen by whether the request carries an id. A new record is
 * validated and checked for a duplicate corp/version pair, then gets a freshly generated RSA key
 * pair before it is stored. Delete, list-by-corp and fetch-by-id hand straight to keyService, and
 * every result is wrapped in R.
 */
package com.zalmevel.emobile.module.msgaudit.controller;

import com.zalmevel.emobile.api.controller.AbstractController;
import com.zalmevel.emobile.api.vaildator.group.AddGroup;
import com.zalmevel.emobile.common.util.R;
import com.zalmevel.emobile.common.util.RSAKeyGenerator;
import com.zalmevel.emobile.core.exception.EMException;
import com.zalmevel.emobile.core.util.ValidatorUtils;
import com.zalmevel.emobile.module.msgaudit.entity.CpMsgAuditKeyEntity;
import com.zalmevel.emobile.module.msgaudit.service.CpMsgAuditKeyService;
import com.zalmevel.emobile.module.msgaudit.vo.CpMsgAuditKeyVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/emp/admin/cp/msgaudit/key")
@Api(tags = "/emp/admin/cp/msgaudit/key", description = "消息会话存档密钥接口api")
public class CpMsgAuditKeyController extends AbstractController {

    /**
     * All persistence and lookups go through this service, and the controller keeps no state of
     * its own.
     */
    @Autowired
    private CpMsgAuditKeyService keyService;

    @PostMapping("/save")
    @ApiOperation(value = "消息会话存档密钥保存接口", notes = "消息会话存档密钥保存接口")
    public R save(@RequestBody CpMsgAuditKeyVo keyVo) throws Exception {
        // Only creation (blank id) runs the AddGroup validation, while updates are passed on
        // without it.
        if (StringUtils.isBlank(keyVo.getId())) {
            ValidatorUtils.validateEntity(keyVo, AddGroup.class);
        }
        // Conversion happens before the branch so both paths work on the same entity.
        CpMsgAuditKeyEntity key = keyVo.toEntity();
        if (StringUtils.isBlank(keyVo.getId())) {
            // Uniqueness is per corp id plus version; for example, a second create with version 1
            // for the same corp finds the first record and throws EMException.
            CpMsgAuditKeyEntity exists = keyService.queryByCorpIdAndVersion(keyVo.getCp_corp_id(), keyVo.getVersion());
            if (exists != null) {
                throw new EMException("记录已存在[version=" + keyVo.getVersion() + "]，请勿重复配置");
            }
            // Each create builds a new generator, and the key strings are set after toEntity, so
            // they replace whatever those entity fields held.
            RSAKeyGenerator generator = new RSAKeyGenerator();

            key.setPrivateKey(generator.getPrivateKeyString());
            key.setPublicKey(generator.getPublicKeyString());

            keyService.save(key);

            return R.ok("created");
        } else {
            // This path generates no keys and runs no corp/version duplicate check.
            keyService.update(key);
            return R.ok("updated");
        }
    }

    /**
     * Deletion is mapped to GET, with the record id taken from the path.
     */
    @GetMapping("/delete/{id}")
    @ApiOperation(value = "消息会话存档密钥删除接口", notes = "消息会话存档密钥删除接口")
    @ApiImplicitParam(name = "id", required = true, value = "id", dataType = "string", paramType = "path")
    public R delete(@PathVariable String id) throws Exception {
        keyService.delete(id);
        return R.ok("deleted");
    }

    @GetMapping("/query")
    @ApiOperation(value = "消息会话存档密钥查询接口", notes = "消息会话存档密钥查询接口")
    @ApiImplicitParam(name = "cp_corp_id", required = true, value = "cp_corp_id", dataType = "string", paramType = "query")
    public R query(@RequestParam("cp_corp_id") String cp_corp_id) throws Exception {
        // The entities are returned as they are, under the key "list".
        List<CpMsgAuditKeyEntity> list = keyService.queryByCorpId(cp_corp_id);

        return R.ok().put("list", list);
    }

    @GetMapping("/query/{id}")
    @ApiOperation(value = "消息会话存档密钥详情查询接口", notes = "消息会话存档密钥详情查询接口")
    @ApiImplicitParam(name = "id", required = true, value = "id", dataType = "string", paramType = "path")
    public R queryById(@PathVariable String id) throws Exception {
        // The whole entity, including its stored key fields, is returned under the key "key".
        CpMsgAuditKeyEntity key = keyService.queryObject(id);

        return R.ok().put("key", key);
    }
}
