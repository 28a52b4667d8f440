<html><body>
<m3u8>http://127.0.0.1:8000/api/tv/cntv.m3u8</m3u8>
<cookie>session=tvapi</cookie>
</body></html>
