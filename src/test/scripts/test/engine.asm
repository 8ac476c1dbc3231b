; Scripts for ScriptEngineTest.
global result 0
global after 0
global imm 0
global walked 0

func call 0
	push 7
	push "abc"
	callapi t.add           ; the test's host returns 7 + length of "abc"
	mov $result, R
	add $result, 1
	ret

func wait 0
	callapi wait            ; the owner suspends the script here
	mov $after, 1
	ret

func cross 0
	add $/test/other.s:score, 1
	ret

func route 0
	push "U0"
	push 1                          ; wait for the end
	push 1                          ; relative
	push 0                          ; then face up
	callapi npc.setRoute            ; the actor resumes the script when the route ends
	mov $walked, 1
	callapi wait
	mov $walked, 2
	ret

func immediate 0
	mov $imm, 5             ; the test makes the 5 an immediate (kind 19) operand
	ret
