/*
 * Java2INI: the natives of com.obralia.util.jni.ini.INIInterface, which behave as the Win32
 * profile functions they are named after (GetPrivateProfileString, WritePrivateProfileString,
 * GetPrivateProfileInt, ...) over plain INI files:
 *   [Section]
 *   Key=Value
 * Section and key names are case-insensitive; values are trimmed, and one pair of enclosing
 * quotes is dropped; lines starting with ';' are comments. A '\' in a file name is a path
 * separator. The global (file-less) functions use the file win.ini in the home directory.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define NAME_SIZE 1024

typedef struct
{
	char **lines;
	int count;
} INI;

/* The file to use: '\' becomes '/', and no file means $HOME/win.ini. */
static char *file_path(JNIEnv *env, jstring jfile)
{
	char *path;
	if (jfile == NULL)
	{
		const char *home = getenv("HOME");
		path = malloc(strlen(home ? home : ".") + sizeof("/win.ini"));
		sprintf(path, "%s/win.ini", home ? home : ".");
		return path;
	}
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	path = strdup(file);
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	for (char *p = path; *p; p++)
		if (*p == '\\')
			*p = '/';
	return path;
}

static char *utf_copy(JNIEnv *env, jstring jstr)
{
	if (jstr == NULL)
		return NULL;
	const char *str = (*env)->GetStringUTFChars(env, jstr, NULL);
	char *copy = strdup(str);
	(*env)->ReleaseStringUTFChars(env, jstr, str);
	return copy;
}

static void add_line(INI *ini, int index, char *line)
{
	ini->lines = realloc(ini->lines, (ini->count + 1) * sizeof(char *));
	memmove(ini->lines + index + 1, ini->lines + index, (ini->count - index) * sizeof(char *));
	ini->lines[index] = line;
	ini->count++;
}

static void remove_lines(INI *ini, int from, int to)
{
	for (int i = from; i < to; i++)
		free(ini->lines[i]);
	memmove(ini->lines + from, ini->lines + to, (ini->count - to) * sizeof(char *));
	ini->count -= to - from;
}

/* Reads every line of the file; a missing file reads as no lines. */
static void ini_read(const char *path, INI *ini)
{
	char *line = NULL;
	size_t size = 0;
	FILE *f = fopen(path, "r");
	ini->lines = NULL;
	ini->count = 0;
	if (f == NULL)
		return;
	while (getline(&line, &size, f) != -1)
	{
		line[strcspn(line, "\r\n")] = '\0';
		add_line(ini, ini->count, strdup(line));
	}
	free(line);
	fclose(f);
}

static int ini_write(const char *path, INI *ini)
{
	FILE *f = fopen(path, "w");
	if (f == NULL)
		return 0;
	for (int i = 0; i < ini->count; i++)
		fprintf(f, "%s\n", ini->lines[i]);
	return fclose(f) == 0;
}

static void ini_free(INI *ini)
{
	remove_lines(ini, 0, ini->count);
	free(ini->lines);
}

/* Copies the trimmed text between start and end into buf, which holds size bytes. */
static void trimmed(const char *start, const char *end, char *buf, size_t size)
{
	while (start < end && isspace((unsigned char)*start))
		start++;
	while (end > start && isspace((unsigned char)end[-1]))
		end--;
	snprintf(buf, size, "%.*s", (int)(end - start), start);
}

/* The name of a "[name]" line into buf; 0 for any other line. */
static int section_name(const char *line, char *buf)
{
	while (isspace((unsigned char)*line))
		line++;
	const char *end = strchr(line, ']');
	if (*line != '[' || end == NULL)
		return 0;
	trimmed(line + 1, end, buf, NAME_SIZE);
	return 1;
}

/* The key of a "key=value" line into buf and where its value starts; 0 for any other line. */
static int key_name(const char *line, char *buf, const char **value)
{
	const char *eq = strchr(line, '=');
	while (isspace((unsigned char)*line))
		line++;
	if (*line == ';' || *line == '[' || eq == NULL || eq == line)
		return 0;
	trimmed(line, eq, buf, NAME_SIZE);
	*value = eq + 1;
	return 1;
}

/* The line of the section, or -1; *end is the line after its last one. */
static int find_section(INI *ini, const char *section, int *end)
{
	char name[NAME_SIZE];
	int start = -1;
	for (int i = 0; i < ini->count; i++)
	{
		if (!section_name(ini->lines[i], name))
			continue;
		if (start >= 0)
		{
			*end = i;
			return start;
		}
		if (strcasecmp(name, section) == 0)
			start = i;
	}
	*end = ini->count;
	return start;
}

/* The line of the key in the section's lines, or -1. */
static int find_key(INI *ini, int start, int end, const char *key, const char **value)
{
	char name[NAME_SIZE];
	for (int i = start + 1; i < end; i++)
		if (key_name(ini->lines[i], name, value) && strcasecmp(name, key) == 0)
			return i;
	return -1;
}

/* The value of the key, trimmed and without enclosing quotes, or NULL when there is none. */
static char *get_value(JNIEnv *env, jstring jsection, jstring jkey, jstring jfile)
{
	char *path = file_path(env, jfile), *section = utf_copy(env, jsection), *key = utf_copy(env, jkey);
	char *result = NULL;
	const char *value;
	INI ini;
	int end;

	ini_read(path, &ini);
	int start = (section && key) ? find_section(&ini, section, &end) : -1;
	if (start >= 0 && find_key(&ini, start, end, key, &value) >= 0)
	{
		result = malloc(strlen(value) + 1);
		trimmed(value, value + strlen(value), result, strlen(value) + 1);
		size_t n = strlen(result);
		if (n >= 2 && (result[0] == '"' || result[0] == '\'') && result[n - 1] == result[0])
		{
			memmove(result, result + 1, n - 2);
			result[n - 2] = '\0';
		}
	}
	ini_free(&ini);
	free(path);
	free(section);
	free(key);
	return result;
}

/* Sets the key, or with no value removes the key, or with no key removes the section. */
static jboolean write_value(JNIEnv *env, jstring jsection, jstring jkey, jstring jvalue, jstring jfile)
{
	if (jsection == NULL)
		return JNI_FALSE;

	char *path = file_path(env, jfile), *section = utf_copy(env, jsection);
	char *key = utf_copy(env, jkey), *value = utf_copy(env, jvalue);
	const char *old;
	INI ini;
	int end, ok = 1;

	ini_read(path, &ini);
	int start = find_section(&ini, section, &end);
	if (key == NULL)
	{
		if (start >= 0)
			remove_lines(&ini, start, end);
	}
	else if (value == NULL)
	{
		int line = (start >= 0) ? find_key(&ini, start, end, key, &old) : -1;
		if (line >= 0)
			remove_lines(&ini, line, line + 1);
	}
	else
	{
		char *entry = malloc(strlen(key) + strlen(value) + 2);
		sprintf(entry, "%s=%s", key, value);
		if (start < 0)
		{
			char *header = malloc(strlen(section) + 3);
			sprintf(header, "[%s]", section);
			add_line(&ini, ini.count, header);
			add_line(&ini, ini.count, entry);
		}
		else
		{
			int line = find_key(&ini, start, end, key, &old);
			if (line >= 0)
			{
				free(ini.lines[line]);
				ini.lines[line] = entry;
			}
			else
			{
				/* after the section's last line that is not blank */
				while (end > start + 1 && ini.lines[end - 1][strspn(ini.lines[end - 1], " \t")] == '\0')
					end--;
				add_line(&ini, end, entry);
			}
		}
	}
	ok = ini_write(path, &ini);
	ini_free(&ini);
	free(path);
	free(section);
	free(key);
	free(value);
	return ok ? JNI_TRUE : JNI_FALSE;
}

static jstring get_string(JNIEnv *env, jstring jsection, jstring jkey, jstring jdefault, jstring jfile)
{
	char *value = get_value(env, jsection, jkey, jfile);
	if (value == NULL)
		return jdefault;
	jstring result = (*env)->NewStringUTF(env, value);
	free(value);
	return result;
}

/* As GetPrivateProfileInt: the default when the key is absent, 0 for a negative or no number. */
static jlong get_int(JNIEnv *env, jstring jsection, jstring jkey, jint ndefault, jstring jfile)
{
	char *value = get_value(env, jsection, jkey, jfile);
	if (value == NULL)
		return ndefault;
	long n = strtol(value, NULL, 10);
	free(value);
	return n < 0 ? 0 : n;
}

/* The section names, or with a section the key names in it, in the order of the file. */
static jobjectArray get_names(JNIEnv *env, jstring jsection, jstring jfile)
{
	char *path = file_path(env, jfile), *section = utf_copy(env, jsection);
	char name[NAME_SIZE];
	const char *value;
	jobjectArray result = NULL;
	INI ini;
	int start = 0, end, count;

	ini_read(path, &ini);
	if (section != NULL)
		start = find_section(&ini, section, &end);
	else
		end = ini.count;
	/* the first pass counts the names, the second fills them in */
	for (int pass = 0; pass < 2; pass++)
	{
		count = 0;
		for (int i = start < 0 ? end : start; i < end; i++)
		{
			if (section != NULL ? (i > start && key_name(ini.lines[i], name, &value)) : section_name(ini.lines[i], name))
			{
				if (result != NULL)
					(*env)->SetObjectArrayElement(env, result, count, (*env)->NewStringUTF(env, name));
				count++;
			}
		}
		if (result == NULL)
			result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	}
	ini_free(&ini);
	free(path);
	free(section);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_obralia_util_jni_ini_INIInterface_writeProfileString
	(JNIEnv *env, jclass cls, jstring section, jstring key, jstring value)
{
	return write_value(env, section, key, value, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_obralia_util_jni_ini_INIInterface_writePrivateProfileString
	(JNIEnv *env, jclass cls, jstring section, jstring key, jstring value, jstring file)
{
	return write_value(env, section, key, value, file);
}

JNIEXPORT jstring JNICALL Java_com_obralia_util_jni_ini_INIInterface_getProfileString
	(JNIEnv *env, jclass cls, jstring section, jstring key, jstring def)
{
	return get_string(env, section, key, def, NULL);
}

JNIEXPORT jstring JNICALL Java_com_obralia_util_jni_ini_INIInterface_getPrivateProfileString
	(JNIEnv *env, jclass cls, jstring section, jstring key, jstring def, jstring file)
{
	return get_string(env, section, key, def, file);
}

JNIEXPORT jlong JNICALL Java_com_obralia_util_jni_ini_INIInterface_getProfileInt
	(JNIEnv *env, jclass cls, jstring section, jstring key, jint def)
{
	return get_int(env, section, key, def, NULL);
}

JNIEXPORT jlong JNICALL Java_com_obralia_util_jni_ini_INIInterface_getPrivateProfileInt
	(JNIEnv *env, jclass cls, jstring section, jstring key, jint def, jstring file)
{
	return get_int(env, section, key, def, file);
}

JNIEXPORT jobjectArray JNICALL Java_com_obralia_util_jni_ini_INIInterface_getPrivateProfileSectionNames
	(JNIEnv *env, jclass cls, jstring file)
{
	return get_names(env, NULL, file);
}

JNIEXPORT jobjectArray JNICALL Java_com_obralia_util_jni_ini_INIInterface_getPrivateProfileKeyNames
	(JNIEnv *env, jclass cls, jstring section, jstring file)
{
	return get_names(env, section, file);
}
