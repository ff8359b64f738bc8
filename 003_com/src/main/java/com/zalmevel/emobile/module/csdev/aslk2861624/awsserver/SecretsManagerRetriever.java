/*
 * Supplies database credentials taken from an AWS Secrets Manager secret. A client is built with
 * container credentials and a region read from the module properties file, and the named secret's
 * string is parsed as a JSON map. Two field names from the same file pick the username and
 * password out of that map. Each property falls back to a fixed value when blank, and Redis
 * settings are not supplied.
 */
package com.zalmevel.emobile.module.csdev.aslk2861624.awsserver;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.EC2ContainerCredentialsProviderWrapper;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.google.gson.Gson;
import com.zalmevel.emobile.common.util.PropertiesUtils;
import com.zalmevel.emobile.module.core.entity.CustomDataSourcePropertiesEntity;
import com.zalmevel.emobile.module.core.entity.CustomRedisPropertiesEntity;
import com.zalmevel.emobile.module.core.service.CustomDataSourceInterface;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 从AWS 的SecretsManager获取密文。
 */
public class SecretsManagerRetriever implements CustomDataSourceInterface {
	@SuppressWarnings("unchecked")
	public CustomDataSourcePropertiesEntity getDataSourceProperties() {
		// The wrapper resolves credentials from the container or instance environment, so the
		// process has to run where it can find them.
		AWSCredentialsProvider credentials = new EC2ContainerCredentialsProviderWrapper();
		AWSSecretsManagerClientBuilder builder = AWSSecretsManagerClientBuilder.standard();
		builder.setRegion(getRegion());
		AWSSecretsManager secretsManager = builder.withCredentials(credentials).build();
		//读取 Secret
		String secretName = getSecreName();
		GetSecretValueRequest request = new GetSecretValueRequest();
		request.setSecretId(secretName);
		// A new client and request are made on every call. The secret is read through
		// getSecretString, so it must hold a JSON object with the two fields.
		String secretValue = secretsManager.getSecretValue(request).getSecretString();
		Gson gson = new Gson();
		Map<String, String> secretData = gson.fromJson(secretValue, Map.class);
		//获取数据库的用户名和密码
		String username = secretData.get(getUserNameKey());
		String password = secretData.get(getPasswordKey());
		CustomDataSourcePropertiesEntity entity = new CustomDataSourcePropertiesEntity();
		entity.setUsername(username);
		entity.setPassword(password);
		return entity;
	}

	/**
	 * Returns the secret's field name for the password, not the password itself, read from the
	 * properties file with a default when blank.
	 */
	private Object getPasswordKey() {
		String password = PropertiesUtils.getProperty("csdev/aslk2861624/aslk2861624.properties", "emobile.aslk2861624.accountPassword.key");
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		return "AccountPassword2";
	}

	/**
	 * Same lookup as getPasswordKey, but for the username field name.
	 */
	private Object getUserNameKey() {
		String password = PropertiesUtils.getProperty("csdev/aslk2861624/aslk2861624.properties", "emobile.aslk2861624.accountName.key");
		if(StringUtils.isNotBlank(password)){
			return password;
		}
		return "AccountName2";
	}

	/**
	 * The region property is used when not blank, otherwise the fixed default.
	 */
	private String getRegion() {
		String region = PropertiesUtils.getProperty("csdev/aslk2861624/aslk2861624.properties", "emobile.aslk2861624.region");
		if(StringUtils.isNotBlank(region)){
			return region;
		}
		return "cn-north-1";
	}

	/**
	 * The secret name property is used when not blank, otherwise the fixed default.
	 */
	private String getSecreName() {
		String secretName = PropertiesUtils.getProperty("csdev/aslk2861624/aslk2861624.properties", "emobile.aslk2861624.secreName");
		if(StringUtils.isNotBlank(secretName)){
			return secretName;
		}
		return "az-cn-commercialit-oas-main-secret-test";
	}

	/**
	 * Supplies no Redis settings and always returns null.
	 */
	public CustomRedisPropertiesEntity getRedisProperties() {
		return null;
	}
}
