-- KEYS[1]: keys joined by "|"; returns for each key, in order, 1 when it exists, else 0
local result = {}
for key in string.gmatch(KEYS[1], "[^|]+") do
  result[#result + 1] = redis.call("EXISTS", key)
end
return result
