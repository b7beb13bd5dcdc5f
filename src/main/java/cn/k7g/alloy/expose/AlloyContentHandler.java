/*
 * Encrypts and decrypts strings, and objects serialised to JSON, with AES, using an owner key when
 * isLogin() is true and an anonymous key otherwise. Subclasses supply both keys and the login
 * state. Each key gets one encrypt and one decrypt Cipher, built together lazily under
 * double-checked locking and shared across threads. Encoded text is URL-safe Base64 without
 * padding. When decoding while logged in, the anonymous key is tried as a fallback so that values
 * issued before login still decode.
 */
package cn.k7g.alloy.expose;

import cn.k7g.alloy.annotation.AlloyContent;
import cn.k7g.alloy.exception.AlloyContentDecodeException;
import cn.k7g.alloy.exception.AlloyContentEncodeException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

public abstract class AlloyContentHandler {
    public static final String DEFAULT_BEAN_NAME = "alloyContentHandler";
    /**
     * These fields are volatile because the double-checked locking below reads them outside the
     * lock.
     */
    private volatile Cipher ownerCipherEncode;
    private volatile Cipher anonymousCipherEncode;
    private volatile Cipher ownerCipherDecode;
    private volatile Cipher anonymousCipherDecode;
    @Autowired
    @Lazy
    protected ObjectMapper objectMapper;

    public static AlloyContentHandler newInstance(BeanFactory beanFactory, AlloyContent alloyContent) {
        // The bean is looked up by the name in the annotation's value; anything other than an
        // AlloyContentHandler there causes a ClassCastException.
        return (AlloyContentHandler) beanFactory.getBean(alloyContent.value());
    }

    public abstract byte[] anonymousOwnerKey();
    public abstract byte[] ownerKey();
    public abstract boolean isLogin();

    /**
     * AES accepts only 16, 24 or 32 byte keys, so shorter keys are padded up to the next valid
     * length. For example, 10 bytes becomes 16, 20 becomes 24, and 33 throws.
     */
    public byte[] safeKey(byte[] key){
        if (key.length > 32){
            throw new RuntimeException("alloy key 长度不能超过32");
        }

        if (key.length == 16 || key.length == 24 || key.length == 32) {
            return key;
        } else if (key.length < 16) {
            return fill(key, 16);
        } else if (key.length < 24) {
            return fill(key, 24);
        } else {
            return fill(key, 32);
        }
    }

    public Cipher getCipherEncode() {
        // isLogin() is evaluated on every call, so the same handler switches keys as the login
        // state changes.
        return isLogin() ? getOwnerCipherEncode() : getAnonymousCipherEncode();
    }

    public Cipher getCipherDecode() {
        return isLogin() ? getOwnerCipherDecode() : getAnonymousCipherDecode();
    }

    public Cipher getAnonymousCipherEncode(){
        if (anonymousCipherEncode == null){
            synchronized (this){
                if (anonymousCipherEncode == null) {
                    // The decode cipher is assigned first because the encode field serves as the
                    // ready flag. A thread that sees it non-null therefore also sees the decode
                    // cipher already set.
                    anonymousCipherDecode = createCipher(Cipher.DECRYPT_MODE, anonymousOwnerKey());
                    anonymousCipherEncode = createCipher(Cipher.ENCRYPT_MODE, anonymousOwnerKey());

                }
            }
        }
        return anonymousCipherEncode;
    }

    public Cipher getOwnerCipherEncode(){
        if (ownerCipherEncode == null){
            synchronized (this){
                if (ownerCipherEncode == null){
                    ownerCipherDecode = createCipher(Cipher.DECRYPT_MODE, ownerKey());
                    ownerCipherEncode = createCipher(Cipher.ENCRYPT_MODE, ownerKey());
                }
            }
        }
        return ownerCipherEncode;
    }

    public Cipher getAnonymousCipherDecode(){
        // When the decode field is null, the encode getter is called because it builds both
        // ciphers.
        if (anonymousCipherDecode == null){
            getAnonymousCipherEncode();
        }
        return anonymousCipherDecode;
    }

    public Cipher getOwnerCipherDecode(){
        if (ownerCipherDecode == null){
            getOwnerCipherEncode();
        }
        return ownerCipherDecode;
    }

    private Cipher createCipher(int mode, byte[] key){
        try {
            // Create an SecretKeySpec instance with the key provided
            SecretKeySpec secretKeySpec = new SecretKeySpec(safeKey(key), "AES");
            // Cipher instance initialised in the given mode
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // ECB uses no IV, so the same key and input always produce the same output.
            cipher.init(mode, secretKeySpec);
            return cipher;
        } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException e) {
            // Key-length errors are ruled out by safeKey, so these checked failures are wrapped as
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller must pass a key no longer than len, or arraycopy throws. Padding uses the ASCII
     * character '0' (0x30), not zero bytes.
     */
    public byte[] fill(byte[] key, int len){
        byte[] filledKey = new byte[len];
        System.arraycopy(key, 0, filledKey, 0, key.length);
        for (int i = key.length; i < filledKey.length; i++) {
            filledKey[i] = '0';
        }
        return filledKey;
    }

    public static String decode(String value, Cipher cipher) throws AlloyContentDecodeException {
        try {
            byte[] decryptedBytes;
            // The lock is taken on the shared Cipher because doFinal changes its state and Cipher
            // instances are not thread-safe.
            synchronized (cipher) {
                decryptedBytes = cipher.doFinal(Base64.getUrlDecoder().decode(value));
            }
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, such as malformed Base64, bad padding or the wrong key, is reported as
            // this single exception.
            throw new AlloyContentDecodeException("无效的参数数据", e);
        }
    }

    public static String encode(String originId, Cipher cipher) throws AlloyContentEncodeException {
        try {
            byte[] encryptedBytes;
            synchronized (cipher) {
                encryptedBytes = cipher.doFinal(originId.getBytes(StandardCharsets.UTF_8));
            }
            // URL-safe characters without padding let the result go into paths and query strings,
            // and the URL decoder used in decode accepts the missing padding.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(encryptedBytes);
        } catch (Exception e) {
            throw new AlloyContentEncodeException("加密失败", e);
        }
    }

    public <T> T decodeObject(String content, Class<T> dataType) throws AlloyContentDecodeException {
        try {
            String originContent;
            try {
                originContent = AlloyContentHandler.decode(content, getCipherDecode());
            } catch (Exception e) {
                // For anonymous users the first failure is final. For logged-in users the
                // anonymous key is tried next, and if that also fails its decode exception
                // propagates.
                if (!isLogin()){
                    throw e;
                }
                // 登录后需要兼容匿名访问时产生的id
                originContent = AlloyContentHandler.decode(content, getAnonymousCipherDecode());
            }
            // JSON parsing errors are reported separately from decryption errors so callers can
            // tell bad ciphertext from bad content.
            return objectMapper.readValue(originContent, dataType);
        } catch (JsonProcessingException e) {
            throw new AlloyContentDecodeException("JSON数据格式错误", e);
        }
    }

    public String encodeObject(Object o) throws AlloyContentEncodeException {
        try {
            // The object is first written as JSON and then encrypted with the cipher for the
            // current login state.
            return AlloyContentHandler.encode(objectMapper.writeValueAsString(o), getCipherEncode());
        } catch (JsonProcessingException e) {
            throw new AlloyContentEncodeException("数据无法转换为json格式", e);
        }
    }
}
